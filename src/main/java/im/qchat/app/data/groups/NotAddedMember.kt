package im.qchat.app.data.groups

/** Someone who couldn't be added to a group. */
data class NotAddedMember(
    val accountId: String,
    val username: String?,
    val displayName: String? = null,
    val reason: NotAddedReason = NotAddedReason.NeedsUpdate,
    /** Whether adding them will be retried (by default only for NeedsUpdate and Failed). */
    val willRetry: Boolean = reason == NotAddedReason.NeedsUpdate || reason == NotAddedReason.Failed,
) {
    val handle: String?
        get() = username?.let { "@$it" }

    val label: String
        get() = handle ?: displayName ?: "Unknown · ${accountId.take(6)}"
}
