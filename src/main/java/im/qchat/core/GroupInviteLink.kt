/*
 * Holds a group invite link as two strings, url and webUrl.
 */
package im.qchat.core

data class GroupInviteLink(
    var url: String,
    var webUrl: String,
) {
    companion object
}
