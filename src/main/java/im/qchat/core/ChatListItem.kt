/*
 * Holds one conversation's row for a chat list: identity and display fields, unread count, last
 * message time and text, mute expiry, nested ChatState flags and group details.
 */
package im.qchat.core

data class ChatListItem (
    var id: ConversationId,
    var title: String?,
    var username: String?,
    var avatarPath: String?,
    var unread: UInt,
    var lastAt: ULong?,
    var lastBody: String?,
    var mutedUntil: ULong,
    var state: ChatState,
    var accepted: Boolean,
    var blocked: Boolean,
    var badge: String?,
    var official: Boolean = false,
    var verified: Boolean,
    var memberCount: UInt,
    var groupState: GroupState?
) {
    companion object
}
