/*
 * Renders sticker messages in Compose. StickerBubble stacks an optional forwarded/quote header,
 * the sticker at STICKER_BUBBLE_SIZE and a time/status pill. StickerImage resolves the pack and
 * sticker ids through StickerPacks; when the lookup gives null it draws the emoji fallback,
 * otherwise StickerAsset. StickerAsset uses StickerBitmaps.peek as the first value and calls
 * StickerBitmaps.load on the IO dispatcher only when that peek is null. The asset box and the
 * fallback's emoji box take the requested size, so the sticker area keeps one footprint whether
 * the bitmap has loaded yet or not.
 */
package im.qchat.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.ui.theme.Brand
import im.qchat.app.ui.theme.ProvideQText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Renders one sticker from a pack. A sticker id this build doesn't carry degrades to its emoji plus an
 * "Update Q Chat to see this sticker" hint.
 */
@Composable
fun StickerImage(
    packId: String,
    stickerId: String,
    emoji: String,
    size: Dp,
    modifier: Modifier = Modifier,
    showUpdateHint: Boolean = true
) {
    val context = androidx.compose.ui.platform.LocalContext.current
    // The lookup is remembered per packId and stickerId pair and reruns only when one of them
    // changes. Context is not a key.
    val def = remember(packId, stickerId) { StickerPacks.find(context, packId, stickerId) }
    if (def == null) {
        StickerFallback(emoji, size, modifier, showUpdateHint)
    } else {
        // The accessible label is set here because StickerAsset's Image passes a null
        // contentDescription. The sticker's own emoji serves as both the label and the
        // placeholder.
        StickerAsset(def.asset, size, modifier.semantics { contentDescription = "Sticker ${def.emoji}" }, placeholder = def.emoji)
    }
}

/**
 * One sticker asset, decoded off the main thread. Until a bitmap is available, [placeholder] (if any)
 * stands in faintly; the box keeps its size either way.
 */
@Composable
fun StickerAsset(asset: String, size: Dp, modifier: Modifier = Modifier, placeholder: String? = null) {
    val context = androidx.compose.ui.platform.LocalContext.current
    // The bitmap is requested at the pixel size of the slot. For example, 160.dp at density 2.75
    // asks for 440 px.
    val sizePx = with(LocalDensity.current) { size.roundToPx() }
    val inspect = LocalInspectionMode.current
    // Keying on asset and sizePx drops the remembered peek and the running producer when either
    // changes. Without it, a new asset would keep showing the previous bitmap.
    val bitmap = key(asset, sizePx) {
        // The peek runs synchronously during composition. A non-null result draws on the first
        // frame and skips the load below.
        val cached = remember { StickerBitmaps.peek(context, asset, sizePx) }
        produceState(initialValue = cached) {
            // The load runs only on a peek miss. If it also returns null, the placeholder simply
            // stays.
            if (value == null) {
                value = withContext(Dispatchers.IO) { StickerBitmaps.load(context, asset, sizePx) }
            }
        }.value
    }
    // The box takes the requested size in every case. With no bitmap and no placeholder it stays
    // empty but still reserves the space.
    Box(modifier.size(size), contentAlignment = Alignment.Center) {
        when {
            bitmap != null -> Image(
                bitmap = bitmap,
                contentDescription = null,
                modifier = Modifier.size(size),
                contentScale = ContentScale.Fit
            )
            placeholder != null -> Text(
                placeholder,
                fontSize = (size.value * 0.45f).sp,
                lineHeight = (size.value * 0.55f).sp,
                modifier = Modifier.qAlpha(if (inspect) 1f else 0.25f)
            )
        }
    }
}

/**
 * Shows the emoji, with an optional update hint, for a sticker the lookup does not know. The
 * column is at least size wide.
 */
@Composable
fun StickerFallback(
    emoji: String,
    size: Dp,
    modifier: Modifier = Modifier,
    hint: Boolean = true
) {
    Column(
        modifier = modifier
            .widthIn(min = size)
            .semantics {
                // The label mentions updating even when hint is false and the hint text is not
                // drawn.
                contentDescription =
                    "Sticker $emoji. Update Q Chat to see this sticker"
            },
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // A blank emoji falls back to a generic glyph; the box shrinks when the hint is shown.
        Box(modifier = Modifier.size(if (hint) size * 0.7f else size), contentAlignment = Alignment.Center) {
            // At 160.dp the glyph is 64.sp. The glyph box is 112.dp when the hint is shown and the
            // full 160.dp otherwise.
            Text(if (emoji.isBlank()) "🧊" else emoji, fontSize = (size.value * 0.4f).sp, lineHeight = (size.value * 0.5f).sp)
        }
        if (hint) {
            // Capping the hint at size makes it wrap under the glyph instead of widening the
            // column past its minimum.
            Text(
                text = "Update Q Chat to see this sticker",
                color = Brand.dim,
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
                lineHeight = 15.sp,
                modifier = Modifier
                    .widthIn(max = size)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Brand.card.copy(alpha = 0.85f))
                    .border(1.dp, Brand.line, RoundedCornerShape(8.dp))
                    .padding(horizontal = 8.dp, vertical = 4.dp)
            )
        }
    }
}

/** One sticker message: the image (no bubble surface) with its time + status below it. */
@Composable
fun StickerBubble(
    packId: String,
    stickerId: String,
    emoji: String,
    own: Boolean,
    time: String,
    modifier: Modifier = Modifier,
    status: BubbleStatus? = null,
    disappearing: Boolean = false,
    forwarded: Boolean = false,
    quote: BubbleQuote? = null,
    onQuoteClick: (() -> Unit)? = null,
    highlighted: Boolean = false
) {
    // The row spans the full width, so the arrangement pushes own messages to the end and others
    // to the start.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = if (own) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // When highlighted, a light accent tint is shown, otherwise the background is transparent.
        // The 2.dp padding leaves a rim of tint visible around the sticker.
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(16.dp))
                .background(if (highlighted) Brand.accent.copy(alpha = 0.18f) else Color.Transparent)
                .padding(2.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = if (own) Alignment.End else Alignment.Start
        ) {
            // The header card appears only for a quote or a forward, and its width is capped at
            // 240.dp.
            if (quote != null || forwarded) {
                ProvideQText(true) {
                    Column(
                        modifier = Modifier
                            .widthIn(max = 240.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(Brand.card.copy(alpha = 0.85f))
                            .border(1.dp, Brand.line, RoundedCornerShape(12.dp))
                            .padding(6.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        if (forwarded) ForwardedLabel(Modifier.padding(horizontal = 4.dp))
                        // onQuoteClick is passed through unchanged and may be null.
                        quote?.let { BubbleQuoteBlock(it, onQuoteClick) }
                    }
                }
            }
            // The update hint is left at its default of true here, so an unknown sticker in a
            // bubble shows the hint text.
            StickerImage(packId, stickerId, emoji, STICKER_BUBBLE_SIZE)
            ProvideQText(true) {
                // With no bubble surface behind it, the time and status sit in their own
                // translucent pill so they stay legible over the sticker.
                Box(
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(Brand.card.copy(alpha = 0.75f))
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    BubbleFooter(time, own, status, disappearing)
                }
            }
        }
    }
}

/**
 * This size is shared by the image slot and the fallback's minimum width in every sticker bubble.
 */
val STICKER_BUBBLE_SIZE = 160.dp
