package im.qchat.app.ui.settings

/** The in-app chat message alert. */
data class ChatAlert(val tone: String?, val vibrate: Boolean, val version: Int)
