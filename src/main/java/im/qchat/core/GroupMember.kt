/*
 * Holds one group member's role, device ids and profile as mutable fields. accountId and addedBy
 * are raw byte arrays, and joinedAt is an unsigned 64-bit value.
 */
package im.qchat.core

/**
 * One member of a group. `isMe` flags the local account; `devices`
 * is the member's device ids.
 */
data class GroupMember(
    var accountId: ByteArray,
    var isMe: Boolean,
    var role: GroupRole,
    var devices: List<UShort>,
    var addedBy: ByteArray,
    var joinedAt: ULong,
    var name: String?,
    var displayName: String?,
    var avatarPath: String?,
    var badge: String?,
    /** Whether the member is flagged as official. */
    var official: Boolean = false
) {
    companion object
}
