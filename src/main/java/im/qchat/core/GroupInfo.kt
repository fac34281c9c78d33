/*
 * Holds a group's details as twenty mutable fields; avatarPath, myRole, inviter and movedTo may be
 * null.
 */
package im.qchat.core

/**
 * memberCount is its own field, and nothing here ties it to members.size.
 */
data class GroupInfo(
    var groupId: ByteArray,
    var title: String,
    var description: String,
    var avatarPath: String?,
    var settings: GroupSettings,
    var memberCap: UInt,
    var memberCount: UInt,
    var members: List<GroupMember>,
    var myRole: GroupRole?,
    var canEditInfo: Boolean,
    var canAddMembers: Boolean,
    var canSend: Boolean,
    var receiptsAndTyping: Boolean,
    var state: GroupState,
    var problem: GroupProblem,
    var accepted: Boolean,
    var inviter: ByteArray?,
    var joinedAt: ULong,
    var movedTo: ByteArray?,
    var pending: List<NotAddedMember>,
) {
    companion object
}
