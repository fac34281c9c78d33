package im.qchat.app.data.groups

/** One person waiting to join a group. */
data class JoinRequester(
    val accountId: String,
    val username: String? = null,
    val displayName: String? = null,
    val avatarPath: String? = null,
    val receivedAt: Long = 0,
) {
    val title: String
        get() = displayName ?: username?.let { "@$it" } ?: "Someone · ${accountId.take(6)}"
}
