package im.qchat.app.data.groups

/** A group as its info screen and chat show it; ids are hex. */
data class GroupDetails(
    val id: String,
    val title: String,
    val description: String = "",
    val avatarPath: String? = null,
    val settings: GroupSettings = GroupSettings(),
    val memberCap: Int = GroupLimits.capForTier(null),
    val members: List<GroupMember> = emptyList(),
    /** Null when this account is not an active member. */
    val myRole: GroupRole? = null,
    val canEditInfo: Boolean = false,
    val canAddMembers: Boolean = false,
    val canSend: Boolean = false,
    val receiptsAndTyping: Boolean = true,
    val status: GroupStatus = GroupStatus.Active,
    val issue: GroupIssue = GroupIssue.None,
    /** False while this is an invitation not yet answered. */
    val accepted: Boolean = true,
    val inviterId: String? = null,
    val mutedUntil: ULong = 0uL,
    /** The group that replaced this one, if it moved. */
    val movedTo: String? = null,
    /** Members not added yet, to be retried. */
    val pending: List<NotAddedMember> = emptyList(),
    val hasRoom: Boolean = members.size < memberCap,
) {
    val groupId: String get() = id
    val active: Boolean get() = status == GroupStatus.Active
    val amAdmin: Boolean get() = myRole == GroupRole.Admin
    val memberCount: Int get() = members.size
    val needsRepair: Boolean get() = issue != GroupIssue.None || status == GroupStatus.Broken
}
