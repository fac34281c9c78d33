package im.qchat.app.data.groups

/** Who may edit info, add members and send, plus the disappearing-messages timer in seconds (0 = off). */
data class GroupSettings(
    val editInfo: GroupAccess = GroupAccess.Admins,
    val addMembers: GroupAccess = GroupAccess.All,
    val send: GroupAccess = GroupAccess.All,
    val expireTimer: Int = 0,
)
