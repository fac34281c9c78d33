package im.qchat.app.ui.chats

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import im.qchat.app.ui.components.FullScreenDialogWindow

const val MAX_MEDIA = 32

fun pickedMedia(context: Context, uri: Uri): PickedMedia {
    // A resolver exception or an unknown type both become an empty MIME string, never null or a
    // thrown error.
    val mime = runCatching { context.contentResolver.getType(uri) }.getOrNull().orEmpty()
    return PickedMedia(uri, mime)
}

private const val MAX_CAPTION = 4000

/** Full-screen dialog around the media compose layout; shows nothing when there are no items. */
@Composable
fun MediaComposeScreen(
    items: List<PickedMedia>,
    recipient: String,
    onDismiss: () -> Unit,
    onRemove: (PickedMedia) -> Unit,
    onAddMore: (() -> Unit)?,
    onSend: (items: List<PickedMedia>, caption: String, viewOnce: Boolean) -> Unit,
    allowViewOnce: Boolean = true,
) {
    // With no items the dialog is not composed, so emptying the list closes it without calling
    // onDismiss.
    if (items.isEmpty()) return
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
    FullScreenDialogWindow()
    MediaComposeLayout(
        items, recipient, onDismiss, onRemove, onAddMore, onSend,
        allowViewOnce = allowViewOnce,
    )
    }
}
