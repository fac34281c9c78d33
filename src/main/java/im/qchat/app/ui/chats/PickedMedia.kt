package im.qchat.app.ui.chats

import android.net.Uri
import java.io.File

/**
 * A photo or video picked from the device library. [captured] is a file owned by this
 * media that [discard] deletes; null when there is none.
 */
data class PickedMedia(
    val uri: Uri,
    val mime: String,
    val durationMs: Long = 0L,
    val captured: File? = null,
) {
    val isVideo: Boolean get() = mime.startsWith("video/")

    fun discard() {
        // Deletes only the captured file. When captured is null, nothing happens.
        captured?.delete()
    }
}
