/*
 * Holds a recorded voice clip's data; discard removes the whole dir tree recursively, not just
 * file.
 */
package im.qchat.app.ui.chats

import java.io.File

class VoiceDraft(
    val file: File,
    val dir: File,
    val contentType: String,
    val fileName: String,
    val durationMs: Long,
    val waveform: ByteArray,
) {
    fun discard() {
        dir.deleteRecursively()
    }
}
