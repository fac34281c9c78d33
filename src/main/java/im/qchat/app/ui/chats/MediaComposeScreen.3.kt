package im.qchat.app.ui.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.ui.components.QIcon
import im.qchat.app.ui.components.QIconDef
import im.qchat.app.ui.components.QIcons
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Content of the thumbnail strip: one tile per picked item, plus an "add" tile
// while fewer than 32 items are picked and more can be added.
internal fun buildMediaItems(
    items: List<PickedMedia>,
    onAddMore: (() -> Unit)?,
    pager: PagerState,
    thumb: @Composable (PickedMedia, Modifier) -> Unit,
    coroutineScope: CoroutineScope,
    onRemove: (Int) -> Unit,
    lazyRow: LazyListScope,
) {
    // Keys come from the URI, so each picked item must have a distinct URI; LazyRow rejects
    // duplicate keys. The index is also the pager page the tile scrolls to.
    lazyRow.itemsIndexed(
        items,
        key = { _, media -> media.uri.toString() },
    ) { index, media ->
        Box(
            modifier = Modifier
                .size(56.dp)
                .clip(RoundedCornerShape(8.dp))
                .clickable { coroutineScope.launch { pager.animateScrollToPage(index) } },
        ) {
            thumb(media, Modifier.fillMaxSize())
            // The remove badge is drawn after the thumbnail so it sits on top, and its own click
            // handler takes taps in that corner instead of the tile's scroll.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .semantics { contentDescription = "Remove" }
                    .size(20.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.6f))
                    .clickable { onRemove(index) },
                contentAlignment = Alignment.Center,
            ) {
                QIcon(QIcons.close, size = 12.dp, tint = Color.White)
            }
        }
    }

    // The add tile shows only when a callback is given, and disappears once 32 items are picked.
    if (onAddMore != null && items.size < 32) {
        lazyRow.item(key = "add") {
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .semantics { contentDescription = "Add more" }
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color.White.copy(alpha = 0.1f))
                    .border(1.dp, Color.White.copy(alpha = 0.4f), RoundedCornerShape(8.dp))
                    .clickable(onClick = onAddMore),
                contentAlignment = Alignment.Center,
            ) {
                BasicText("+", style = TextStyle(color = Color.White, fontSize = 24.sp))
            }
        }
    }
}

private fun captionValue(state: MutableState<String>): String = state.value
private fun setCaption(state: MutableState<String>, value: String) { state.value = value }
private fun setViewOnce(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isViewOnce(state: MutableState<Boolean>): Boolean = state.value
private fun lastCount(state: MutableState<Int>): Int = state.value
private fun setLastCount(state: MutableState<Int>, value: Int) { state.value = value }

// A view-once send carries no caption.
private fun sendMedia(
    onSend: (items: List<PickedMedia>, caption: String, viewOnce: Boolean) -> Unit,
    items: List<PickedMedia>,
    viewOnceState: MutableState<Boolean>,
    captionState: MutableState<String>,
) {
    // The caption is trimmed, so a caption of only spaces is sent as "". With view once, any typed
    // caption is dropped but kept in its state.
    onSend(
        items,
        if (isViewOnce(viewOnceState)) "" else captionValue(captionState).trim(),
        isViewOnce(viewOnceState),
    )
}

internal fun SemanticsPropertyReceiver.setSendDescription(
    recipientName: String,
    items: List<PickedMedia>,
    viewOnceState: MutableState<Boolean>,
) {
    // View once takes precedence over the count, so three view-once items still read "Send view
    // once to …".
    contentDescription = when {
        isViewOnce(viewOnceState) -> "Send view once to $recipientName"
        items.size > 1 -> "Send ${items.size} to $recipientName"
        else -> "Send to $recipientName"
    }
}

fun mediaSummary(items: List<PickedMedia>): String {
    val videos = items.count { it.isVideo() }
    val photos = items.size - videos
    return when {
        // One item is named by kind alone. For mixed items photos come first, so 2 photos and 1
        // video give "2 photos, 1 video". An empty list gives "0 photos".
        items.size == 1 -> if (videos == 1) "Video" else "Photo"
        videos == 0 -> "${countLabel(photos, "photo", "photos")}"
        photos == 0 -> "${countLabel(videos, "video", "videos")}"
        else -> "${countLabel(photos, "photo", "photos")}, ${countLabel(videos, "video", "videos")}"
    }
}

/**
 * Only a count of exactly 1 is singular; 0 uses the plural.
 */
private fun countLabel(count: Int, singular: String, plural: String): String =
    if (count == 1) "1 $singular" else "$count $plural"

/** A 48dp circular icon button; [label] is its accessibility description. */
@Composable
fun DarkIconButton(
    icon: QIconDef,
    label: String,
    modifier: Modifier = Modifier,
    iconSize: Dp = 20.dp,
    tint: Color = Color.White,
    background: Color = Color.Transparent,
    onClick: () -> Unit,
) {
    Box(
        modifier = modifier
            .size(48.dp)
            .clip(CircleShape)
            .background(background)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        QIcon(icon, size = iconSize, tint = tint)
    }
}
