package im.qchat.app.ui.chats

import androidx.compose.ui.graphics.ImageBitmap
import im.qchat.core.Attachment

// Attachment preview for a media tile
internal suspend fun attachmentPreviewAction(a: Attachment): ImageBitmap? = attachmentPreview(a, 256)
