/*
 * Lets the user review, caption and send a batch of picked photos and videos in a full-screen
 * dialog. MediaComposeScreen opens a dialog and runs MediaComposeLayout inside it, filling the
 * layout's page and thumbnail slots with MediaPage and MediaThumb. The layout owns only the
 * caption and view-once state; the item list belongs to the caller. The layout changes it only
 * through onRemove and onAddMore, and reacts when its size changes, while onSend receives the
 * items, the final caption and the flag. Photos, thumbnails and video frames are decoded on
 * Dispatchers.IO through produceState, with uriThumbnail choosing among resolver thumbnails, a
 * first video frame and a downscaled decode. Each video page gets its own ExoPlayer, which is
 * released when the page leaves composition and paused when the page is swiped away or the call
 * state changes.
 */
package im.qchat.app.ui.chats

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import im.qchat.app.ui.components.FullScreenDialogWindow
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.ui.components.QIcon
import im.qchat.app.ui.components.QIcons
import im.qchat.app.ui.components.qGlow
import im.qchat.app.ui.theme.Brand
import im.qchat.app.ui.theme.ProvideQText
import im.qchat.app.ui.theme.qFont
import kotlinx.coroutines.launch
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.unit.Dp
import im.qchat.app.ui.components.QIconDef
import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import im.qchat.app.ui.components.ZoomableImage
import im.qchat.app.ui.core
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Build
import android.util.Size
import androidx.compose.foundation.Image
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import im.qchat.app.ui.components.decodeUpright
import im.qchat.core.formatVoiceDuration
import androidx.compose.ui.tooling.preview.Preview
import im.qchat.app.ui.theme.QAppearance
import im.qchat.app.ui.theme.QChatTheme
import im.qchat.app.ui.theme.QPalettes

/**
 * Upper bound on a picked batch; in this code it only decides whether buildMediaItems still offers
 * its add tile.
 */
const val MAX_MEDIA = 32

/**
 * ContentResolver.getType may throw or return null; both cases become an empty MIME string, so a
 * PickedMedia is always produced. An empty type fails the "video/" checks in uriThumbnail and
 * thumbnailOfFile, so such an item is treated as an image there.
 */
fun pickedMedia(context: Context, uri: Uri): PickedMedia {
    val mime = runCatching { context.contentResolver.getType(uri) }.getOrNull().orEmpty()
    return PickedMedia(uri, mime)
}

/**
 * Caption length cap applied in onValueChange: pasting 5000 characters keeps the first 4000.
 */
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
    // With no items nothing is composed, so the dialog leaves the screen as soon as the caller
    // removes the last item. The pager below also never starts with zero pages.
    if (items.isEmpty()) return
    // usePlatformDefaultWidth = false lets the content span the whole width.
    // decorFitsSystemWindows = false lets it draw behind the system bars, which is why the layout
    // applies status bar, navigation bar and IME padding itself.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
    FullScreenDialogWindow()
    MediaComposeLayout(
        items, recipient, onDismiss, onRemove, onAddMore, onSend,
        allowViewOnce = allowViewOnce,
        page = { item, active -> MediaPage(item, active) },
        thumb = { item, mod -> MediaThumb(item, mod) },
    )
    }
}

/**
 * Full-screen **compose** surface for picked media:
 *
 *  - A [HorizontalPager] over [items] fills the whole container.
 *  - A top scrim carries the discard button, the recipient and a media
 *    summary, plus a remove button for the current page.
 *  - A bottom scrim carries the view-once hint, the thumbnail strip
 *    (multi-item or add-more only), the caption field, the view-once
 *    toggle and the send button.
 *
 * [page] and [thumb] are content slots for the pager pages and the strip
 * thumbnails; the defaults are neutral placeholders.
 */
@Composable
fun MediaComposeLayout(
    items: List<PickedMedia>,
    recipient: String,
    onDismiss: () -> Unit,
    onRemove: (PickedMedia) -> Unit,
    onAddMore: (() -> Unit)?,
    onSend: (List<PickedMedia>, String, Boolean) -> Unit,
    startViewOnce: Boolean = false,
    allowViewOnce: Boolean = true,
    page: @Composable (item: PickedMedia, isActive: Boolean) -> Unit = { _, _ ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black),
            contentAlignment = Alignment.Center,
        ) {
            QIcon(
                QIcons.gallery,
                size = 56.dp,
                tint = Color.White,
            )
        }
    },
    thumb: @Composable (item: PickedMedia, modifier: Modifier) -> Unit = { _, mod ->
        Box(
            modifier = mod.background(Color.White.copy(alpha = 0.16f))
                .clip(RoundedCornerShape(6.dp)),
            contentAlignment = Alignment.Center,
        ) {
            QIcon(
                QIcons.gallery,
                size = 20.dp,
                tint = Color.White,
            )
        }
    },
) {
    // Per-batch caption + view-once toggle. `rememberSaveable` survives
    // config changes.
    var caption by rememberSaveable { mutableStateOf("") }
    // startViewOnce is read only as the initial value; rememberSaveable has no keys, so a later
    // change to the parameter does not reset the toggle.
    var viewOnce by rememberSaveable { mutableStateOf(startViewOnce) }

    val hint = rememberViewOnceHint(viewOnce)

    // Pager + thumbnail strip.
    val pagerState = rememberPagerState(pageCount = { items.size })
    val thumbStripState = rememberLazyListState()
    val scope = rememberCoroutineScope()

    // currentPage can point past the end for a moment after a removal. For example, with 3 items
    // on page 2, removing the last leaves 2 items; coerceIn maps page 2 to index 1.
    // coerceAtLeast(0) stops coerceIn(0, -1) from throwing on an empty list, and getOrNull(0) then
    // yields null, which hides the header remove button.
    val currentItem = items.getOrNull(pagerState.currentPage.coerceIn(0, items.lastIndex.coerceAtLeast(0)))

    // Keep the thumbnail strip pinned to the current page. Skipped when
    // there is only one item.
    LaunchedEffect(pagerState.currentPage) {
        // With one item the strip is either absent or holds that item plus the add tile, so there
        // is nothing to follow. The index is clamped because the page can briefly exceed the list
        // after a removal.
        if (items.size > 1) {
            thumbStripState.animateScrollToItem(
                pagerState.currentPage.coerceIn(0, items.lastIndex),
            )
        }
    }
    // When items were added at the end of the list, page to the last one.
    var lastCount by remember { mutableStateOf(items.size) }
    // Only growth moves the pager. Going from 3 to 5 items animates to index 4, while going from 5
    // to 4 just records 4. lastCount uses plain remember, so after a configuration change it
    // restarts at the current size and does not jump.
    LaunchedEffect(items.size) {
        if (items.size > lastCount) {
            pagerState.animateScrollToPage(items.lastIndex)
        }
        lastCount = items.size
    }

    // Pager first, then the header and bottom blocks, so both scrims are drawn over the media and
    // receive touches before the pager does.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.TopStart,
    ) {
        // ── Full-screen pager ──
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize(),
            key = { index -> items.getOrNull(index)?.uri?.toString() ?: index },
        ) { index ->
            val item = items.getOrNull(index) ?: return@HorizontalPager
            // isActive is true only for the settled current page; MediaPage uses it to pause a
            // video that has been swiped away.
            page(item, index == pagerState.currentPage)
        }

        // ── Top scrim + header row ──
        //
        // Close icon, recipient + summary, and the per-page remove button.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    Brush.verticalGradient(
                        listOf(Color.Black.copy(alpha = 0.7f), Color.Transparent),
                    ),
                )
                .statusBarsPadding()
                .padding(start = 4.dp, top = 4.dp, end = 4.dp, bottom = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Discard only calls onDismiss; the caption and the view-once choice are not passed
            // back to the caller.
            DarkIconButton(
                icon = QIcons.close,
                label = "Discard",
                iconSize = 14.dp,
                onClick = onDismiss,
            )
            // Stacked recipient + summary.
            Column(
                modifier = Modifier.weight(1f).padding(horizontal = 4.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = recipient,
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 21.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Text(
                    text = mediaSummary(items),
                    color = Color.White.copy(alpha = 0.65f),
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                    maxLines = 1,
                )
            }
            // Remove the current page.
            if (currentItem != null) {
                // With a single item, removing it empties the list, which closes
                // MediaComposeScreen, so the same action is labelled "Discard".
                DarkIconButton(
                    icon = VoiceIcons.trash,
                    label = if (items.size > 1) "Remove this one" else "Discard",
                    onClick = { onRemove(currentItem) },
                )
            }
        }

        // ── Bottom scrim + strip + caption + send ──
        //
        // `imePadding()` lifts the whole block above the keyboard so the
        // caption and send stay visible.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(
                    Brush.verticalGradient(
                        listOf(Color.Transparent, Color.Black.copy(alpha = 0.8f)),
                    ),
                )
                .navigationBarsPadding()
                .imePadding()
                .padding(top = 24.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // View-once explainer above the caption field.
            ViewOnceHint(
                hint,
                Modifier
                    .align(Alignment.End)
                    .padding(end = 12.dp),
                if (items.size > 1) {
                    "View once: each is sent on its own, opened one time"
                } else {
                    "View once: they can open it one time"
                },
            )
            // Thumbnail strip + "add more" tile; shown for more than one
            // item or when adding more is possible.
            if (items.size > 1 || onAddMore != null) {
                // The add tile here depends only on onAddMore being non-null; this strip does not
                // check MAX_MEDIA.
                LazyRow(
                    state = thumbStripState,
                    contentPadding = PaddingValues(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // position 0 for a lone item hides the number badge and gives the plain "Item"
                    // description. onSelect starts the page animation in the remembered scope
                    // because click handlers cannot suspend.
                    items(items.size) { index ->
                        MediaPickerThumb(
                            item = items[index],
                            isActive = index == pagerState.currentPage,
                            position = if (items.size > 1) index + 1 else 0,
                            totalCount = items.size.coerceAtLeast(0),
                            thumb = thumb,
                            onSelect = { scope.launch { pagerState.animateScrollToPage(index) } },
                            // Per-thumb remove only when more than one item is left.
                            onRemove = if (items.size > 1) {
                                { onRemove(items[index]) }
                            } else {
                                // A lone item has no per-thumb remove; the header trash button
                                // removes it instead.
                                null
                            },
                        )
                    }
                    // Appended after the item tiles, so the strip auto-scroll, which targets item
                    // indices, never aims at this tile.
                    if (onAddMore != null) {
                        // "Add more" is the last tile.
                        item {
                            Box(
                                modifier = Modifier
                                    .size(
                                        width = 64.dp,
                                        height = 72.dp,
                                    )
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(Color.White.copy(alpha = 0.12f))
                                    .border(
                                        width = 1.dp,
                                        color = Color.White.copy(alpha = 0.16f),
                                        shape = RoundedCornerShape(8.dp),
                                    )
                                    .clickable(
                                        enabled = true,
                                        role = Role.Button,
                                        onClick = onAddMore,
                                    )
                                    .semantics {
                                        // Clickable already sets the role; the semantics block
                                        // adds the spoken label "Add photos" and repeats the role.
                                        contentDescription = "Add photos"
                                        role = Role.Button
                                    },
                                contentAlignment = Alignment.Center,
                            ) {
                                QIcon(
                                    QIcons.add,
                                    size = 18.dp,
                                    tint = Color.White,
                                )
                            }
                        }
                    }
                }
            }

            // Bottom row — caption field + view-once toggle + send.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Rounded pill caption field; accent border when view-once is on.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp)
                        .clip(RoundedCornerShape(24.dp))
                        .background(Color.White.copy(alpha = 0.12f))
                        .border(
                            width = 1.dp,
                            color = if (viewOnce) Brand.accent.copy(alpha = 0.7f) else Color.White.copy(alpha = 0.16f),
                            shape = RoundedCornerShape(24.dp),
                        )
                        .padding(
                            horizontal = 16.dp,
                            vertical = 12.dp,
                        ),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // Turning view-once on swaps the field out but does not clear caption. The
                    // text comes back when it is turned off; a view-once send drops it.
                    if (viewOnce) {
                        // View-once mode replaces the caption field with a
                        // "no caption" indicator.
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            ViewOnceIcon(
                                filled = true,
                                size = 18.dp,
                                color = Brand.accent,
                                numberColor = Brand.onAccent,
                            )
                            // With 3 items this reads "3 view-once messages · no caption", one
                            // message per item, matching the hint text above.
                            Text(
                                text = if (items.size > 1) {
                                    "${items.size} view-once messages · no caption"
                                } else {
                                    "View once · no caption"
                                },
                                color = Color.White.copy(alpha = 0.85f),
                                fontSize = 14.sp,
                                lineHeight = 20.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                        }
                    } else {
                        ProvideQText(true) {
                            // Input is cut to MAX_CAPTION on every change. The field grows from
                            // one to four lines and then scrolls inside, capitalising sentences.
                            // Its state is the caption variable alone, so the text survives
                            // switching view-once on and off.
                            BasicTextField(
                                value = caption,
                                onValueChange = { value -> caption = value.take(MAX_CAPTION) },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    // A11y: announce the field as "Caption".
                                    .semantics { contentDescription = "Caption" },
                                readOnly = false,
                                textStyle = qFont(
                                    TextStyle(
                                        color = Color.White,
                                        fontSize = 15.sp,
                                        lineHeight = 20.sp,
                                    ),
                                ),
                                keyboardOptions = KeyboardOptions(
                                    capitalization = KeyboardCapitalization.Sentences,
                                ),
                                singleLine = false,
                                maxLines = 4,
                                minLines = 1,
                                cursorBrush = SolidColor(Brand.accent),
                                decorationBox = { innerTextField ->
                                    // Placeholder while the caption is empty.
                                    Box {
                                        // The placeholder is drawn only while the caption is
                                        // empty. It sits under innerTextField in the same Box, so
                                        // the cursor and typed text are drawn on top of it.
                                        if (caption.isEmpty()) {
                                            Text(
                                                text = "Add a caption\u2026",
                                                color = Color.White.copy(alpha = 0.5f),
                                                style = qFont(
                                                    TextStyle(
                                                        fontSize = 15.sp,
                                                        lineHeight = 20.sp,
                                                    ),
                                                ),
                                                maxLines = 1,
                                                softWrap = false,
                                            )
                                        }
                                        innerTextField()
                                    }
                                },
                            )
                        }
                    }
                }

                // Hiding the toggle does not touch viewOnce, which keeps whatever startViewOnce
                // set; MediaComposeScreen never passes startViewOnce, so there it stays false.
                if (allowViewOnce) {
                    ViewOnceToggle(
                        viewOnce,
                        { viewOnce = it },
                        Modifier,
                        48.dp,
                        Color.White,
                        Color.White.copy(alpha = 0.4f),
                    )
                }

                // Send button — 48 dp accent circle; the viewOnce flag goes
                // along with the send.
                Box(
                    modifier = Modifier.size(48.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The whole items list is sent in one call. The caption is replaced by "" in
                    // view-once mode and is otherwise trimmed, so "  hi \n" becomes "hi". Sending
                    // neither clears the caption nor dismisses the screen; that is left to the
                    // caller.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .qGlow(CircleShape)
                            .clip(CircleShape)
                            .background(Brand.accent)
                            .clickable(
                                enabled = true,
                                role = Role.Button,
                                onClick = { onSend(items, if (viewOnce) "" else caption.trim(), viewOnce) },
                            )
                            .semantics {
                                // View-once takes priority over the count: 3 items with view-once
                                // on announce "Send view-once", not "Send 3 items".
                                contentDescription = when {
                                    viewOnce -> "Send view-once"
                                    items.size > 1 -> "Send ${items.size} items"
                                    else -> "Send to $recipient"
                                }
                                role = Role.Button
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        QIcon(
                            QIcons.send,
                            size = 20.dp,
                            tint = Brand.onAccent,
                        )
                    }
                    // Item count badge at the top-right for multi-item sends.
                    if (items.size > 1) {
                        // The badge is pushed 4 dp right and up, so it overhangs the 48 dp
                        // button's top-right corner. Its black ring separates it from the accent
                        // circle.
                        Box(
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .offset(x = 4.dp, y = (-4).dp)
                                .size(20.dp)
                                .clip(CircleShape)
                                .background(Color.White)
                                .border(
                                    width = 1.5.dp,
                                    color = Color.Black,
                                    shape = CircleShape,
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = items.size.toString(),
                                color = Color.Black,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold,
                                lineHeight = 12.sp,
                            )
                        }
                    }
                }
            }
        }
    }
}

// Content of the thumbnail strip: one tile per picked item, plus an "add" tile
// while fewer than MAX_MEDIA items are picked and more can be added.
internal fun buildMediaItems(
    items: List<PickedMedia>,
    onAddMore: (() -> Unit)?,
    pager: PagerState,
    thumb: @Composable (PickedMedia, Modifier) -> Unit,
    coroutineScope: CoroutineScope,
    onRemove: (Int) -> Unit,
    lazyRow: LazyListScope,
) {
    // Tiles are keyed by URI and report their position to onRemove as an index, so the caller must
    // resolve the index against the same list it passed in. Tapping a tile animates the pager to
    // that index in coroutineScope.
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
            // The thumb slot fills the clipped 56 dp tile; the remove badge is drawn after it so
            // it stays on top.
            thumb(media, Modifier.fillMaxSize())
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

    // The add tile shows only when a callback is given, and disappears once MAX_MEDIA items are picked.
    if (onAddMore != null && items.size < MAX_MEDIA) {
        // The constant key "add" keeps the tile's identity stable while item tiles are inserted or
        // removed before it.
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

/**
 * Plain accessors over MutableState holders, used by sendMedia and setSendDescription.
 */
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
    // Follows the same rule as the inline send button: view-once sends an empty caption, otherwise
    // the trimmed caption, with the flag read from the same state.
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
    // The check order matters: view-once is announced even for several items, then the count, then
    // the single-item text, all naming the recipient.
    contentDescription = when {
        isViewOnce(viewOnceState) -> "Send view once to $recipientName"
        items.size > 1 -> "Send ${items.size} to $recipientName"
        else -> "Send to $recipientName"
    }
}

/**
 * Worked cases: one video gives "Video"; 2 photos and 1 video give "2 photos, 1 video"; 3 videos
 * give "3 videos". An empty list takes the videos == 0 branch and yields "0 photos".
 */
fun mediaSummary(items: List<PickedMedia>): String {
    val videos = items.count { it.isVideo }
    val photos = items.size - videos
    return when {
        items.size == 1 -> if (videos == 1) "Video" else "Photo"
        videos == 0 -> "${countLabel(photos, "photo", "photos")}"
        photos == 0 -> "${countLabel(videos, "video", "videos")}"
        else -> "${countLabel(photos, "photo", "photos")}, ${countLabel(videos, "video", "videos")}"
    }
}

/**
 * Only a count of exactly 1 uses the singular, so 0 gives "0 photos".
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
    // The 48 dp circle is the touch target whatever iconSize is. Clipping comes before the
    // background and clickable, so both the fill and the ripple are circular.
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

@Composable
private fun MediaPage(item: PickedMedia, active: Boolean) {
    // Videos and photos are separate branches, so a page's remembered player or bitmap belongs to
    // whichever branch isVideo selects.
    if (item.isVideo) {
        // Only pausing is wired to active; becoming active again does not resume, and the player
        // is built with playWhenReady = false.
        val player = rememberUriVideoPlayer(item.uri)
        // Pause when swiped away so it doesn't keep playing off-screen.
        LaunchedEffect(active) { if (!active) player.pause() }
        VideoSurface(player, Modifier.fillMaxSize())
    } else {
        val context = LocalContext.current
        // produceState starts at null and is keyed on the URI. The page stays black until the IO
        // decode finishes, and stays black for good when loadImage returns null.
        val bmp by produceState<ImageBitmap?>(null, item.uri) {
            value = withContext(Dispatchers.IO) { loadImage(context, item.uri) }
        }
        bmp?.let { ZoomableImage(it, "Photo to send") }
    }
}

/** Remembers a preview video player for a picked content URI. */
@Composable
private fun rememberUriVideoPlayer(uri: Uri): ExoPlayer {
    val context = LocalContext.current
    // One player per URI. It is prepared at once but does not auto-play or repeat, and a new URI
    // builds a new player.
    val player = remember(uri) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(uri))
            repeatMode = Player.REPEAT_MODE_OFF
            playWhenReady = false
            prepare()
        }
    }
    // Disposal runs when the page leaves composition or the player instance changes, releasing the
    // old player's decoder and surface resources.
    DisposableEffect(player) { onDispose { player.release() } }

    // Pause the preview whenever the call state changes.
    val core = core()
    // Every value the call state flow emits pauses playback. The collection lasts as long as this
    // player stays in composition.
    LaunchedEffect(player) {
        core.calls.state.collect { player.pause() }
    }
    return player
}

/** Tile for a picked item: its thumbnail, loaded off the main thread, and a badge for videos. */
@Composable
fun MediaThumb(item: PickedMedia, modifier: Modifier = Modifier, px: Int = 256) {
    val ctx = LocalContext.current
    // The decode runs on IO and is keyed on the URI alone. A failed decode leaves the tinted
    // background, and for videos the duration badge, in place.
    val img by produceState<ImageBitmap?>(null, item.uri) {
        value = withContext(Dispatchers.IO) { uriThumbnail(ctx, item.uri, item.mime, px)?.asImageBitmap() }
    }
    Box(modifier.background(Color.White.copy(alpha = 0.08f)), contentAlignment = Alignment.Center) {
        img?.let {
            Image(
                bitmap = it,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        // The badge depends on isVideo and durationMs, not on whether the thumbnail decode
        // succeeded.
        if (item.isVideo) {
            VideoBadge(item.durationMs, Modifier.align(Alignment.BottomStart))
        }
    }
}

/** Play glyph plus the clip length, bottom-left of a video tile. */
@Composable
fun VideoBadge(durationMs: Long, modifier: Modifier = Modifier) {
    Row(
        modifier
            .padding(4.dp)
            .clip(CircleShape)
            .background(Color.Black.copy(alpha = 0.6f))
            .padding(horizontal = 5.dp, vertical = 1.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        QIcon(VoiceIcons.play, size = 9.dp, tint = Color.White, strokeWidth = 2.5f)
        // A zero or negative duration shows only the play glyph.
        if (durationMs > 0L) {
            // formatVoiceDuration takes a UInt, so the Long duration is capped at UInt.MAX_VALUE
            // before conversion; within range the value passes through unchanged.
            val clamped = durationMs.coerceIn(0L, UInt.MAX_VALUE.toLong()).toUInt()
            Text(
                formatVoiceDuration(clamped),
                color = Color.White,
                fontSize = 9.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 12.sp,
            )
        }
    }
}

/**
 * Thumbnail for [uri]. `file://` URIs go through [thumbnailOfFile]; anything else
 * tries the content resolver's thumbnail first, then a video frame or a
 * downscaled decode. Returns null on any failure so callers can keep a placeholder.
 */
fun uriThumbnail(context: Context, uri: Uri, type: String, px: Int): Bitmap? = if (uri.scheme == "file") {
    uri.path?.let { thumbnailOfFile(it, type, px) }
} else {
    val resolver = context.contentResolver
    // ContentResolver.loadThumbnail exists only from Android 10 (API 29), and it throws when no
    // thumbnail can be made; both cases fall through to the manual path below.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        runCatching { resolver.loadThumbnail(uri, Size(px, px), null) }.getOrNull()
    } else {
        null
    } ?: runCatching {
        if (type.startsWith("video/")) {
            MediaMetadataRetriever().run {
                try {
                    setDataSource(context, uri)
                    // OPTION_CLOSEST_SYNC takes the key frame nearest time 0, which avoids
                    // decoding intermediate frames.
                    getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                } finally {
                    // release runs even when setDataSource or the frame grab throws. It is wrapped
                    // in runCatching so a failing release cannot replace the original error, and
                    // the outer runCatching turns that error into null.
                    runCatching { release() }
                }
            }
        } else {
            decodeUpright(context, uri, px, hq = true)
        }
    }.getOrNull()
}

// ---- thumbnail of a file path: first video frame, or a decoded image ----------
// Returns null when anything fails.
private fun thumbnailOfFile(path: String, type: String, px: Int): android.graphics.Bitmap? =
    runCatching {
        // Same split as the content path: a "video/" MIME type takes the first key frame, anything
        // else is decoded as an image.
        if (type.startsWith("video/")) {
            val mmr = android.media.MediaMetadataRetriever()
            // The retriever is released in finally whether or not the frame grab succeeds; any
            // exception ends up as a null thumbnail.
            try { mmr.setDataSource(path); mmr.getFrameAtTime(0, android.media.MediaMetadataRetriever.OPTION_CLOSEST_SYNC) }
            finally { runCatching { mmr.release() } }
        } else {
            // EXIF-correct decode, falling back to a plain decode of the file.
            decodeUpright(path, px, allowTiledMpf = true) ?: android.graphics.BitmapFactory.decodeFile(path)
        }
    }.getOrNull()

// ---- demo preview -----------------------------------------------------------

@Composable
private fun MediaComposeSample(viewOnce: Boolean) {
    // Three placeholder "media" tiles — coloured boxes stand in for real photos.
    val fake = listOf(
        PickedMedia(Uri.parse("content://preview/1"), "image/jpeg"),
        PickedMedia(Uri.parse("content://preview/2"), "video/mp4", 14_000),
        PickedMedia(Uri.parse("content://preview/3"), "image/jpeg"),
    )
    // One colour per sample item, looked up with fake.indexOf(item), so pages and thumbnails for
    // the same item share a colour.
    val palette = listOf(Color(0xFF1E3A5F), Color(0xFF3B1E4F), Color(0xFF1F4D3A))
    Box(Modifier.size(380.dp, 720.dp)) {
        // Arguments are positional: the third {} is onAddMore, so the add tile is shown, and
        // viewOnce fills startViewOnce.
        MediaComposeLayout(
            fake,
            "Alice",
            {},
            {},
            {},
            { _, _, _ -> },
            viewOnce,
            page = { item, _ ->
                Box(
                    Modifier.fillMaxSize().background(palette[fake.indexOf(item)]),
                    contentAlignment = Alignment.Center,
                ) {
                    QIcon(if (item.isVideo) QIcons.video else QIcons.image,
                        size = 64.dp, tint = Color.White.copy(alpha = 0.4f))
                }
            },
            thumb = { item, modifier ->
                Box(modifier.background(palette[fake.indexOf(item)])) {
                    if (item.isVideo) VideoBadge(item.durationMs, Modifier.align(Alignment.BottomStart))
                }
            },
        )
    }
}

// Previews of the media compose sample in the quantum and glacier themes.

@Preview(showBackground = true)
@Composable
private fun MediaComposeDarkPreview() = QChatTheme(QAppearance(QPalettes.quantum)) { MediaComposeSample(viewOnce = false) }

/**
 * Both previews pass viewOnce = false, so they show the caption field rather than the view-once
 * indicator.
 */
@Preview(showBackground = true)
@Composable
private fun MediaComposeGlacierPreview() = QChatTheme(QAppearance(QPalettes.glacier)) { MediaComposeSample(viewOnce = false) }

/** One tile of the thumbnail strip: the item's thumbnail, an accent border on the page shown,
 *  its number in the batch ([position], 0 for a lone item) and a remove badge when [onRemove]
 *  is set. */
@Composable
internal fun MediaPickerThumb(
    item: PickedMedia,
    isActive: Boolean,
    position: Int,
    totalCount: Int,
    thumb: @Composable (item: PickedMedia, modifier: Modifier) -> Unit,
    onSelect: () -> Unit,
    onRemove: (() -> Unit)?,
) {
    // Inactive tiles get a 0 dp transparent border, so every tile keeps the same 56 dp size and
    // only the accent outline marks the current page.
    val shape = RoundedCornerShape(8.dp)
    Box(
        modifier = Modifier
            .size(56.dp)
            .clip(shape)
            .border(if (isActive) 2.dp else 0.dp, if (isActive) Brand.accent else Color.Transparent, shape)
            .clickable(onClick = onSelect)
            .semantics { contentDescription = if (position > 0) "Item $position of $totalCount" else "Item" },
    ) {
        thumb(item, Modifier.fillMaxSize())
        // The remove badge is composed after the thumb so it draws above it. Its own clickable
        // handles taps on it, so they do not reach onSelect.
        if (onRemove != null) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(2.dp)
                    .size(18.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.6f))
                    .clickable(onClick = onRemove)
                    .semantics { contentDescription = "Remove" },
                contentAlignment = Alignment.Center,
            ) {
                QIcon(QIcons.close, size = 10.dp, tint = Color.White)
            }
        }
        // The position badge mirrors the description: for 3 items the second tile shows "2" and
        // reads "Item 2 of 3".
        if (position > 0) {
            Text(
                position.toString(),
                color = Color.White,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(3.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.6f))
                    .padding(horizontal = 4.dp),
            )
        }
    }
}

/** A picked photo decoded upright for the full page, or null when it can't be read. */
internal fun loadImage(context: Context, uri: Uri): ImageBitmap? =
    runCatching { decodeUpright(context, uri, 2048, hq = true)?.asImageBitmap() }.getOrNull()
