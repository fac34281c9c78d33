package im.qchat.core

/** An account that was not added to a group, and why. */
data class NotAddedMember(
    var accountId: ByteArray,
    var name: String?,
    var displayName: String?,
    var reason: NotAddedReason,
    var willRetry: Boolean,
) {
    companion object
}
