package im.qchat.app.data.groups

/** One member of a group; [joinedAt] orders who joined first. */
data class GroupMember(
    val accountId: String,
    val username: String?,
    val displayName: String? = null,
    val avatarPath: String? = null,
    val badge: String? = null,
    val role: GroupRole = GroupRole.Member,
    val joinedAt: Long = 0,
    val isMe: Boolean = false,
    val official: Boolean = false,
) {
    val isAdmin: Boolean get() = role == GroupRole.Admin

    val handle: String?
        get() = username?.let { "@$it" }

    /** Display name, else handle, else a short id; never blank. */
    val title: String
        get() = displayName ?: handle ?: "Unknown · ${accountId.take(6)}"
}
