package im.qchat.app.ui.settings

/**
 * Alert preferences. [tone] is the alert tone, or null if none is set.
 */
data class AlertPrefs(
    val tone: String? = null,
    val vibrate: Boolean = true,
    val highPriority: Boolean = true,
    val reactions: Boolean = true, // whether reactions raise an alert
)
