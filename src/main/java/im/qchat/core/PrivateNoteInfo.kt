package im.qchat.core

/**
 * A private note the user has created, with its [preview], expiry and read state.
 */
data class PrivateNoteInfo(
    var id: String,
    var url: String,
    var preview: String,
    var createdAt: Long,
    var expiresAt: Long,
    var hasPassword: Boolean,
    var notifyOnRead: Boolean,
    var readAt: Long?,
    var deleted: Boolean,
) {
    /**
     * Empty companion so extension functions can be declared on the type itself.
     */
    companion object
}
