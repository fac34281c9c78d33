package im.qchat.core

/** A decrypted media frame and the leaf of the member who sent it. */
data class DecryptedFrame(
    var data: ByteArray,
    var leaf: UInt,
) {
    companion object
}
