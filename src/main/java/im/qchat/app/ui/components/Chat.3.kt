package im.qchat.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.ui.theme.Brand

/**
 * A chat bubble whose content is plain [text].
 *
 * @param status the delivery state of the bubble; null shows none.
 * @param disappearing whether the chat this bubble is in has a disappearing-message timer.
 * @param quote the message this bubble replies to; null renders no quote block at all.
 */
@Composable
fun ChatBubble(text: String, own: Boolean, time: String, modifier: Modifier = Modifier, status: BubbleStatus? = null, disappearing: Boolean = false, quote: BubbleQuote? = null) = ChatBubble(own, time, modifier, status, disappearing, quote) { Text(text) }

/**
 * Shows the author and text of a quoted message in a rounded inset box. It is only clickable when
 * onClick is non-null.
 */
@Composable
fun BubbleQuoteBlock(quote: BubbleQuote, onClick: (() -> Unit)?) {
    // One colour for both the left bar and the author name.
    val accent = Brand.soft
    // Clip comes before this so the press ripple stays inside the rounded corners.
    val interactive = if (onClick != null) Modifier.clickable(role = Role.Button, onClickLabel = "Show the original message", onClick = onClick) else Modifier
        // Padding is applied last, so the background and bar fill the whole box, padding included.
        Column(
            Modifier
                .clip(RoundedCornerShape(8.dp))
                .then(interactive)
                .background(Brand.inset)
                // Accent bar along the left edge of the quote.
                .drawBehind { drawRect(accent, size = Size(2.dp.toPx(), size.height)) }
                .padding(start = 12.dp, top = 6.dp, end = 10.dp, bottom = 6.dp),
        ) {
        // Both lines are capped at one line, so a long quote keeps the block two lines tall.
        Text(quote.author, color = accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, lineHeight = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(quote.text, color = Brand.text.copy(alpha = 0.7f), fontSize = 12.sp, lineHeight = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
