/*
 * Shows a chat's photos in a full-screen viewer. viewerItems flattens messages into one ViewerItem
 * per eligible image, and MediaViewer pages through them in a dialog, rendering each page with
 * ViewerPage. ViewerPage starts a download for remote incoming photos and decodes the local file
 * off the main thread through decodeFull, showing a blurred thumbnail with status until then.
 * MediaViewer holds the state shared across pages: zoomed blocks swiping while a page is zoomed,
 * chromeVisible is flipped by taps on any page, and saving disables Save while saveToGallery
 * copies the file into the MediaStore.
 */
package im.qchat.app.ui.chats

import android.content.ContentValues
import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import im.qchat.app.ui.components.FullScreenDialogWindow
import im.qchat.app.ui.components.QIcon
import im.qchat.app.ui.components.QIconDef
import im.qchat.app.ui.components.QIcons
import im.qchat.app.ui.components.Spinner
import im.qchat.app.ui.components.ZoomableImage
import im.qchat.app.ui.components.decodeUpright
import im.qchat.app.ui.theme.Brand
import im.qchat.app.ui.core
import im.qchat.core.Attachment
import im.qchat.core.AttachmentState
import im.qchat.core.Message
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileInputStream

/** Every viewable photo in the chat: image attachments that haven't expired, from messages that are neither
 *  deleted nor view-once. */
internal fun viewerItems(messages: List<Message>): List<ViewerItem> =
    messages
        .filter { !it.deleted && !it.viewOnce }
        .flatMap { m -> m.attachments.filter { isImage(it) && it.state != AttachmentState.EXPIRED }.map { ViewerItem(m, it) } }

/**
 * True only when the content type begins with "image/"; startsWith is case-sensitive here, so
 * "IMAGE/PNG" does not count.
 */
fun isImage(a: Attachment): Boolean = a.contentType.startsWith("image/")

/**
 * Full-screen photo viewer:
 *  - swipe horizontally to move between photos; the top bar shows the sender, the timestamp and "Forwarded";
 *  - tap a photo to toggle the top and bottom bars;
 *  - the bottom bar saves the current photo to the gallery or forwards its message.
 */
@Composable
internal fun MediaViewer(items: List<ViewerItem>, startAttachmentId: Long, peerName: String, onClose: () -> Unit, onForward: ((Message) -> Unit)?) {
    // With no items the viewer draws nothing and asks to close; calling onClose from
    // LaunchedEffect runs it after composition instead of during it.
    if (items.isEmpty()) {
        LaunchedEffect(Unit) { onClose() }
        return
    }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Computed once per composition lifetime, so later changes to items or startAttachmentId do
    // not move the pager; an unknown id gives indexOfFirst -1, which is coerced to 0, opening on
    // the first photo.
    val startIndex = remember { items.indexOfFirst { it.attachment.id == startAttachmentId }.coerceAtLeast(0) }
    val pager = rememberPagerState(initialPage = startIndex) { items.size }
    // Written by the page's ZoomableImage through onZoomChange and fed into userScrollEnabled, so
    // a zoomed photo can pan without the pager stealing the drag.
    var zoomed by remember { mutableStateOf(false) }
    var chromeVisible by remember { mutableStateOf(true) }
    // True between a Save tap and the end of saveToGallery; it relabels the button and disables it
    // to block a second concurrent save.
    var saving by remember { mutableStateOf(false) }

    // Reset zoom when the visible page changes so swiping off a zoomed photo doesn't leave the pager locked.
    LaunchedEffect(pager.currentPage) { zoomed = false }

    // usePlatformDefaultWidth = false lets the dialog span the screen, and decorFitsSystemWindows
    // = false lets it draw under the system bars, which is why the bars below add
    // statusBarsPadding and navigationBarsPadding.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        FullScreenDialogWindow()
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            // Pages are keyed by attachment id so per-page remembered state (download error,
            // decoded bitmap, thumbnail) stays with its photo; an index outside items falls back
            // to the page number as key.
            HorizontalPager(
                state = pager,
                modifier = Modifier.fillMaxSize(),
                userScrollEnabled = !zoomed,
                key = { page -> items.getOrNull(page)?.attachment?.id ?: page.toLong() },
            ) { page ->
                ViewerPage(items[page], onZoomChange = { zoomed = it }, onTap = { chromeVisible = !chromeVisible })
            }

            // currentPage can briefly point past the end if items shrinks, e.g. page 4 of 5 when
            // the list drops to 3, so the last item is used instead of crashing.
            val current = items.getOrNull(pager.currentPage) ?: items.last()
            // Both bars are shown or hidden together; taps on a page flip this flag.
            if (chromeVisible) {
                // Top bar — back arrow, who/when, forwarded tag, page counter.
                Row(
                    Modifier.align(Alignment.TopStart).fillMaxWidth()
                        .background(Color.Black.copy(alpha = 0.55f))
                        .statusBarsPadding()
                        .padding(horizontal = 8.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Clipping before clickable keeps the ripple circular, and the semantics label
                    // gives the icon-only button a spoken name.
                    Box(Modifier.clip(CircleShape).clickable(onClick = onClose).padding(10.dp).semantics { contentDescription = "Close" }) {
                        QIcon(QIcons.back, size = 20.dp, tint = Brand.text)
                    }
                    Column(Modifier.weight(1f)) {
                        // Outgoing messages are attributed to "You", everything else to peerName.
                        Text(
                            if (current.message.outgoing) "You" else peerName,
                            color = Brand.text, fontSize = 15.sp, fontWeight = FontWeight.Medium,
                            lineHeight = 20.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                        // Builds "day · time", adding " · Forwarded" only for forwarded messages;
                        // sentAt is converted to Long for both formatters.
                        Text(
                            dayLabel(current.message.sentAt.toLong()) + " · " + clockTime(current.message.sentAt.toLong()) + (if (current.message.forwarded) " · Forwarded" else ""),
                            color = Brand.dim, fontSize = 12.sp, lineHeight = 16.sp, maxLines = 1,
                        )
                    }
                    // The counter is 1-based and hidden for a single photo, e.g. page index 0 of 3
                    // items shows "1 / 3".
                    if (items.size > 1) {
                        Text(
                            "${pager.currentPage + 1} / ${items.size}",
                            color = Brand.dim, fontSize = 12.sp,
                            modifier = Modifier.padding(end = 8.dp),
                        )
                    }
                }

                // Bottom bar — Save / Forward.
                Row(
                    Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                        .background(Color.Black.copy(alpha = 0.55f))
                        .navigationBarsPadding()
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceEvenly,
                ) {
                    val att = current.attachment
                    // Null when the attachment has no local path or the file is gone, which
                    // disables Save for photos not yet downloaded.
                    val savePath = att.localPath?.takeIf { File(it).isFile }
                    ViewerAction(QIcons.download, if (saving) "Saving…" else "Save", enabled = savePath != null && !saving) {
                        // Guard inside the click handler; return@ViewerAction only leaves the
                        // lambda, so nothing is launched without a file.
                        val path = savePath ?: return@ViewerAction
                        saving = true
                        // saveToGallery does its work on Dispatchers.IO and returns here, so the
                        // flag reset and the Toast with its result message happen back in the
                        // composition's scope.
                        scope.launch {
                            val msg = saveToGallery(context, path, att)
                            saving = false
                            android.widget.Toast.makeText(context, msg, android.widget.Toast.LENGTH_SHORT).show()
                        }
                    }
                    // Forward is disabled for deleted messages, and not offered without onForward.
                    if (onForward != null) ViewerAction(QIcons.send, "Forward", enabled = !current.message.deleted) { onForward(current.message) }
                }
            }
        }
    }
}

@Composable
private fun ViewerAction(icon: QIconDef, label: String, enabled: Boolean, onClick: () -> Unit) {
    // A pill-shaped labelled button; when disabled, clickable ignores taps and alpha fades the
    // icon and label to 40%, while the border, applied earlier in the chain, keeps full opacity.
    Row(
        Modifier
            .clip(CircleShape)
            .border(1.dp, Brand.line, CircleShape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .alpha(if (enabled) 1f else 0.4f),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        QIcon(icon, size = 16.dp, tint = Brand.soft)
        Text(label, color = Brand.text, fontSize = 13.sp, lineHeight = 18.sp)
    }
}

/**
 * One page of the viewer.  Downloads a remote incoming photo, shows it zoomable once it can be decoded, and
 * otherwise shows the blurred thumbnail with the download status (or error, with a retry for failed downloads).
 */
@Composable
internal fun ViewerPage(item: ViewerItem, onZoomChange: (Boolean) -> Unit, onTap: () -> Unit) {
    val core = core()
    val scope = rememberCoroutineScope()
    val a = item.attachment
    // Keyed by attachment id, so an error from one photo is cleared when the page shows a
    // different attachment.
    var downloadError by remember(a.id) { mutableStateOf<String?>(null) }
    // Runs once per attachment id; only incoming attachments in REMOTE state are downloaded, and
    // any failure becomes text shown in the status overlay.
    LaunchedEffect(a.id) {
        runCatching {
            if (!item.message.outgoing && a.state == AttachmentState.REMOTE) core.client.downloadAttachment(a.id)
        }.onFailure { downloadError = it.describeError() }
    }

    // Re-runs whenever the id, state or local path changes, so when a download moves the
    // attachment to a local file the decode is retried automatically; until then the value stays
    // null.
    val full = produceState<ImageBitmap?>(null, a.id, a.state, a.localPath) {
        value = withContext(Dispatchers.IO) {
            // The cap is the longer screen side, e.g. a 1080×2400 display decodes with maxPx 2400.
            val metrics = Resources.getSystem().displayMetrics
            decodeFull(a, maxOf(metrics.widthPixels, metrics.heightPixels))
        }
    }.value
    // Once decoded, the zoomable image replaces the placeholder entirely; a blank file name falls
    // back to "Photo" as its description.
    if (full != null) {
        ZoomableImage(full, a.fileName.ifBlank { "Photo" }, onZoomChange = onZoomChange, onTap = onTap)
        return
    }

    // Blurred thumbnail as a placeholder behind the status overlay while the full image isn't available.
    val thumb = remember(a.id) {
        // An empty thumbnail skips decoding and leaves no background image; the decode runs during
        // composition but only once per attachment id.
        a.thumbnail.takeIf { it.isNotEmpty() }?.let(::decodeUpright)?.asImageBitmap()
    }
    // Clickable with no indication so tapping the placeholder toggles the bars like tapping a
    // loaded photo, without a ripple.
    Box(Modifier.fillMaxSize().clickable(interactionSource = null, indication = null, onClick = onTap), contentAlignment = Alignment.Center) {
        if (thumb != null) {
            Image(
                thumb,
                contentDescription = null,
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxWidth().blur(12.dp),
            )
        }
        Column(
            Modifier.clip(CircleShape).background(Color.Black.copy(alpha = 0.6f)).padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Order matters: a stored error wins, then a retry link for failed incoming downloads,
            // and every other case shows the spinner.
            when {
                downloadError != null -> Text(downloadError!!, color = Brand.danger, fontSize = 12.sp)
                a.state == AttachmentState.FAILED && !item.message.outgoing -> Text(
                    "Download failed · Tap to retry",
                    modifier = Modifier.clickable {
                        scope.launch {
                            // The retry runs in this page's scope; a new failure replaces the
                            // overlay with its error text.
                            runCatching { core.client.downloadAttachment(a.id) }.onFailure { downloadError = it.describeError() }
                        }
                    },
                    color = Brand.danger, fontSize = 12.sp,
                )
                else -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Spinner(14.dp)
                    // Shows the expected size of the attachment next to the spinner.
                    Text("Downloading · " + fileSize(a.size), color = Brand.text, fontSize = 12.sp)
                }
            }
        }
    }
}

/** Full-size photo for the viewer, decoded upright and capped at [maxPx].  Returns null unless the attachment is
 *  local, uploading or failed and its local file exists, so the caller shows the placeholder instead. */
internal fun decodeFull(a: Attachment, maxPx: Int): ImageBitmap? {
    // Without a local path there is nothing to decode.
    val path = a.localPath ?: return null
    // Only these three states count as having a usable local file; a REMOTE attachment yields null
    // even if a path is set.
    val local = a.state == AttachmentState.LOCAL || a.state == AttachmentState.UPLOADING || a.state == AttachmentState.FAILED
    // Also null when the file is missing or decodeUpright cannot decode it, which keeps the caller
    // on the placeholder.
    return if (local && File(path).isFile) decodeUpright(path, maxPx, true)?.asImageBitmap() else null
}

/** Copy the file at [path] into the shared `Pictures/Q Chat/` folder via the MediaStore.
 *  Returns a user-facing message. */
suspend fun saveToGallery(context: Context, path: String, a: Attachment): String {
    return withContext(Dispatchers.IO) {
        // RELATIVE_PATH and IS_PENDING exist only from API 29, so older devices get a message and
        // storage is not touched.
        if (Build.VERSION.SDK_INT < 29) return@withContext "Saving pictures needs Android 10 or newer."
        runCatching {
            val resolver = context.contentResolver
            // Any directory part of the file name is dropped; a blank name becomes "QChat_<current
            // millis>.jpg".
            val name = a.fileName.substringAfterLast('/').ifBlank { "QChat_${System.currentTimeMillis()}.jpg" }
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, name)
                put(MediaStore.Images.Media.MIME_TYPE, a.contentType.ifBlank { "image/jpeg" })
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Q Chat")
                // A pending entry is hidden from other apps until it is published below.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
            // A null Uri means the row could not be created; error throws, which runCatching turns
            // into the failure message.
            val uri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values)
                ?: error("insert")
            try {
                // Streams the file into the new entry; a null output stream also throws into the
                // catch.
                resolver.openOutputStream(uri)?.use { out -> FileInputStream(File(path)).use { it.copyTo(out) } } ?: error("open")
                // Values are cleared so the update changes only IS_PENDING, publishing the
                // finished entry.
                values.clear()
                values.put(MediaStore.Images.Media.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
            } catch (e: Exception) {
                // Removes the half-written entry so no empty picture is left behind, then rethrows
                // to reach runCatching.
                resolver.delete(uri, null, null)
                throw e
            }
            "Saved to Pictures/Q Chat"
        }.getOrElse { "Couldn't save the picture." }
    }
}
