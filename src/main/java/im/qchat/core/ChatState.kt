/*
 * Per-conversation flags, all off by default, plus a wallpaper id.
 */
package im.qchat.core

data class ChatState (
    var pinned: Boolean = false,
    var archived: Boolean = false,
    var markedUnread: Boolean = false,
    var wallpaperId: String = ""
) {
    companion object
}
