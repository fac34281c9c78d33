/*
 * Describes one attachment: its type, name, size, image dimensions, preview data, transfer state
 * and local path, which may be null, plus the voice-note duration, waveform and a play time that
 * may be null.
 */
package im.qchat.core

data class Attachment(
    var id: Long,
    var contentType: kotlin.String,
    var fileName: kotlin.String,
    var size: ULong,
    var width: UInt,
    var height: UInt,
    var blurhash: kotlin.String,
    var thumbnail: ByteArray,
    var state: AttachmentState,
    var localPath: kotlin.String?,
    var voice: Boolean,
    var durationMs: UInt,
    var waveform: ByteArray,
    var playedAt: ULong?,
) {
    companion object
}
