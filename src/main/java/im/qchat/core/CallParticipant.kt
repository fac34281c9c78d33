package im.qchat.core

/** A participant in the current call. */
data class CallParticipant(
    var leaf: UInt,
    var account: ByteArray,
    var deviceNo: UShort,
    var me: Boolean,
    var blocked: Boolean,
    var gone: Boolean,
) {
    /**
     * The empty companion lets other files add static-style extension functions.
     */
    companion object
}
