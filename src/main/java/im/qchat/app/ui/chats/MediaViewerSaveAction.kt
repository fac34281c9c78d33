/*
 * Saves an attachment to the gallery, clears the saving flag, then shows the resulting message as
 * a short toast.
 */
package im.qchat.app.ui.chats

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import im.qchat.core.Attachment

internal class MediaViewerSaveAction(
    private val context: Context,
    private val path: String,
    private val attachment: Attachment,
    private val saving: MutableState<Boolean>,
) {
    suspend fun run() {
        // Suspends until the save finishes and yields the text to show.
        val msg = saveToGallery(context, path, attachment)
        saving.value = false
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }
}
