package im.qchat.app.ui.groups

/** A sender resolved for display. */
internal data class GroupPerson(
    val name: String,
    val avatarPath: String?,
    val badge: String? = null,
    val official: Boolean = false,
)
