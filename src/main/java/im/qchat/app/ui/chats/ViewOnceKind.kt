/*
 * Kinds of view-once content, each with its user-visible label.
 */
package im.qchat.app.ui.chats

enum class ViewOnceKind(val label: String) {
    Photo("Photo"),
    Video("Video"),
    Voice("Voice message"),
    Media("Media"),
}
