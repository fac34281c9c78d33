package im.qchat.app.ui.chats

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.ui.components.QIcon
import im.qchat.app.ui.components.QIcons
import im.qchat.app.ui.theme.Brand

/*
 * MicCoachMark composable: a small bordered hint bubble with an optional
 * microphone badge, an optional dismiss action and a pointer triangle.
 */
@Composable
private fun MicCoachMark(text: String, icon: Boolean = false, onClick: (() -> Unit)? = null) {
    // A compact bubble, right-aligned, with a downward tail below it.
    // Hairline border so it reads as a tooltip, not a banner.
    val bubble = Brand.card
    val edge = Brand.accent.copy(alpha = 0.55f)
    Column(
        modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
        horizontalAlignment = Alignment.End,
    ) {
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(14.dp))
                .background(bubble)
                .border(1.dp, edge, RoundedCornerShape(14.dp))
                .then(if (onClick != null) Modifier.clickable(onClickLabel = "Dismiss", onClick = onClick) else Modifier)
                .padding(start = 12.dp, end = 14.dp, top = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (icon) {
                Box(
                    Modifier.size(24.dp).background(Brand.accent, CircleShape),
                    contentAlignment = Alignment.Center,
                ) { QIcon(QIcons.mic, null, 14.dp, Brand.onAccent) }
            }
            Text(text, color = Brand.text, fontSize = 13.sp, fontWeight = FontWeight.Medium, lineHeight = 18.sp)
        }
        // Downward tail (filled triangle with a stroked outline) under the
        // bubble. `remember`ed so the draw block isn't reallocated each
        // recomposition. We then paint a card-coloured rect over the top stroke
        // edge to erase the seam where the tail's outline joins the bubble's bottom
        // border, so they read as one shape.
        val drawTail: DrawScope.() -> Unit = remember(bubble, edge) { {
            val tail = Path().apply {
                // The apex sits at the bottom centre. On a 12×7dp canvas that is (6dp, 7dp).
                moveTo(0f, 0f); lineTo(size.width, 0f); lineTo(size.width / 2f, size.height); close()
            }
            drawPath(tail, bubble)                                   // filled tail
            drawPath(tail, edge, style = Stroke(width = 1.dp.toPx()))// tail outline
            // Knock out the seam (a 1.6dp tall strip, inset 1dp on each side) so the
            // bubble's bottom border doesn't cut across the tail.
            drawRect(
                bubble,
                topLeft = Offset(1.dp.toPx(), -1.dp.toPx()),
                size = Size(size.width - 2.dp.toPx(), 1.6.dp.toPx()),
            )
        } }
        // No spacing sits between the bubble and this canvas, so the tail's top edge touches the
        // bubble. The end padding sets the tail 16dp in from the bubble's right edge.
        Canvas(
            modifier = Modifier.padding(end = 16.dp).size(width = 12.dp, height = 7.dp),
            onDraw = drawTail,
        )
    }
}
