package im.qchat.app.ui.chats

import androidx.compose.ui.graphics.ImageBitmap
import im.qchat.core.Attachment

/** Decoded image preview for an attachment. */
private class AttachmentImageLoader(
    private val attachment: Attachment,
) {
    /**
     * The preview may be null, so callers must handle a missing image.
     */
    suspend operator fun invoke(): ImageBitmap? = attachmentPreview(attachment, 720)
}
