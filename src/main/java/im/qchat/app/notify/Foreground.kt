package im.qchat.app.notify

/** What the user has on screen, kept by MainActivity: whether the app is visible and which chat is open. */
object Foreground {
    @Volatile
    var visible = false

    /** Key of the chat on screen (hex peer or group id), or null. */
    @Volatile
    var openChat: String? = null
}
