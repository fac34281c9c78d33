package im.qchat.core

/** A local file to send as an attachment. */
data class OutgoingFile(
    var path: String,
    var contentType: String,
    var fileName: String,
    var voice: Boolean = false,
    var durationMs: UInt = 0u,
    var waveform: ByteArray = byteArrayOf(),
) {
    companion object
}
