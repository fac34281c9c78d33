package im.qchat.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.unit.dp
import im.qchat.app.ui.theme.Brand
import im.qchat.app.ui.theme.BubbleStyle
import im.qchat.app.ui.theme.LocalBubbleStyle
import im.qchat.app.ui.theme.ProvideQText

/** A message bubble whose shape and fill follow the active [BubbleStyle] + palette. */
@Composable
fun ChatBubble(
    own: Boolean,
    time: String,
    modifier: Modifier = Modifier,
    status: BubbleStatus? = null,
    disappearing: Boolean = false,
    quote: BubbleQuote? = null,
    onQuoteClick: (() -> Unit)? = null,
    highlighted: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    val style = LocalBubbleStyle.current
    val p = Brand.palette
    val shape = style.shape(own)
    // Resolve the fill by the style's own treatment: the outline style is hollow,
    // the solid style is flat, other styles tint by ownership.
    val fill = when (style.kind) {
        "outline" -> Color.Transparent
        "solid" -> if (own) p.bubbleOwn.compositeOver(p.card) else p.card
        else -> if (own) p.bubbleOwn else p.glass
    }
    // A highlighted bubble takes the accent edge whatever its style, so this case must stay first.
    val edge = when {
        highlighted -> p.accent.copy(alpha = 0.9f)
        style.kind == "solid" -> Color.Transparent
        style.kind == "outline" -> if (own) p.accent.copy(alpha = 0.7f) else p.dim.copy(alpha = 0.6f)
        own -> p.bubbleOwnBorder
        else -> p.line
    }
    // Own glass bubbles carry a soft accent glow when the palette has haze.
    val glow = own && style.kind == "glass" && p.haze > 0f
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = if (own) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The clip comes before both backgrounds so the fill and the highlight tint follow the
        // bubble shape. The highlight layer is drawn over the fill. Padding comes last, so content
        // sits inside the border.
        val bubble = Modifier
            // Never wider than 78 % of the row.
            .maxWidthFraction(0.78f)
            .qGlow(shape, p.accent.copy(alpha = 0.12f), 12.dp, glow)
            .clip(shape)
            .background(fill)
            .background(if (highlighted) p.accent.copy(alpha = 0.25f) else Color.Transparent)
            // Outlined bubbles get a thicker edge.
            .border(if (style.kind == "outline") 1.5.dp else 1.dp, edge, shape)
            .padding(horizontal = 14.dp, vertical = 8.dp)
        // The slot order here (quote, body, footer) is the order the measure policy indexes.
        // Without a quote, slot 0 emits nothing and adds no size.
        Layout(
            contents = listOf<@Composable () -> Unit>(
                { if (quote != null) ProvideQText(true) { ChatBubbleQuote(quote, onQuoteClick) } },
                { ProvideQText(true) { ChatBubbleBody(content) } },
                { ProvideQText(true) { ChatBubbleFooter(time, own, status, disappearing) } },
            ),
            modifier = bubble,
            measurePolicy = remember {
                // Quote, body and footer stack top to bottom; the footer sits at the end edge.
                MultiContentMeasurePolicy { measurables, constraints ->
                    val loose = constraints.copy(minWidth = 0, minHeight = 0)
                    // Children are measured with zero minimums so each reports its natural size,
                    // not the bubble's minimum.
                    val quotes = measurables[0].map { it.measure(loose) }
                    val bodies = measurables[1].map { it.measure(loose) }
                    val footers = measurables[2].map { it.measure(loose) }
                    val all = quotes + bodies + footers
                    // The bubble is as wide as its widest part, clamped to the incoming
                    // constraints. With no children it is 0 before clamping.
                    val width = (all.maxOfOrNull { it.width } ?: 0)
                        .coerceIn(constraints.minWidth, constraints.maxWidth)
                    // The height is the sum of the stacked parts. For example, heights 20, 40 and
                    // 16 give 76.
                    val height = all.sumOf { it.height }
                        .coerceIn(constraints.minHeight, constraints.maxHeight)
                    layout(width, height) {
                        var y = 0
                        (quotes + bodies).forEach {
                            it.placeRelative(0, y)
                            y += it.height
                        }
                        footers.forEach {
                            // The x position is width minus the footer width, so a 60 px footer in
                            // a 200 px bubble starts at 140. placeRelative mirrors this in RTL, so
                            // the footer stays at the end edge.
                            it.placeRelative(width - it.width, y)
                            y += it.height
                        }
                    }
                }
            },
        )
    }
}
