/*
 * Decodes an attachment's full-size image through decodeFull, passing 2048; the result may be
 * null.
 */
package im.qchat.app.ui.chats

import androidx.compose.ui.graphics.ImageBitmap
import im.qchat.core.Attachment

internal class ViewerFullDecodeAction(private val attachment: Attachment) {
    suspend fun run(): ImageBitmap? = decodeFull(attachment, 2048)
}
