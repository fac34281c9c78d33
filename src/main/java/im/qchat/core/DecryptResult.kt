package im.qchat.core

/**
 * Outcome of decrypting a frame: either the decrypted frame or the reason
 * it was dropped.
 */
sealed class DecryptResult {
    companion object
    /** Decryption succeeded. */
    data class Ok(val frame: DecryptedFrame) : DecryptResult() {
        companion object
    }

    /** The frame was dropped; `why` tells the reason. */
    data class Dropped(val why: FrameDrop) : DecryptResult() {
        companion object
    }
}
