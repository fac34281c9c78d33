package im.qchat.core

/**
 * A just-created private note — its id, the [url] to share, and when it expires.
 */
data class PrivateNoteLink(
    var id: String,
    var url: String,
    var expiresAt: Long,
) {
    /**
     * Empty companion so extension functions can be declared on PrivateNoteLink itself.
     */
    companion object
}
