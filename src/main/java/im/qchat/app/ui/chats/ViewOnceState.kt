/*
 * Enum of the four display states a view-once item can take.
 */
package im.qchat.app.ui.chats

enum class ViewOnceState { Sealed, Waiting, Opened, Expired }
