package im.qchat.app.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.ui.theme.Brand

@Composable
fun BubbleFooter(time: String, own: Boolean, status: BubbleStatus?, disappearing: Boolean) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (disappearing) {
            QIcon(QIcons.timer, size = 11.dp, tint = Brand.dim, contentDescription = "Disappearing")
        }
        Text(time, color = Brand.dim, fontSize = 10.sp, lineHeight = 15.sp)
        // Ticks appear only on the user's own messages, and only when a status is given.
        if (own && status != null) StatusTicks(status)
    }
}

/**
 * Sending and Failed get their own marks and the remaining states draw checks. Every mark carries
 * a content description for screen readers.
 */
@Composable
fun StatusTicks(status: BubbleStatus, modifier: Modifier = Modifier) {
    when (status) {
        BubbleStatus.Sending ->
            Box(
                modifier
                    .size(10.dp)
                    .border(1.dp, Brand.dim, CircleShape)
                    .semantics { contentDescription = "Sending" },
            )
        BubbleStatus.Failed ->
            Text(
                "!",
                modifier.semantics { contentDescription = "Failed to send" },
                color = Brand.danger,
                fontSize = 10.sp,
                lineHeight = 15.sp,
            )
        else -> {
            // Every status reaching this branch except Sent draws a second check.
            val doubled = status != BubbleStatus.Sent
            // Only Read gets the accent colour, so Delivered and Read differ by colour alone.
            val tint = if (status == BubbleStatus.Read) Brand.accent else Brand.dim
            val label =
                when (status) {
                    BubbleStatus.Read -> "Read"
                    BubbleStatus.Delivered -> "Delivered"
                    else -> "Sent"
                }
            // Width fits the overlapping pair: the second check starts 4dp in and is 12dp wide, so
            // 4 + 12 = 16dp. A single check needs only 12dp.
            Box(
                modifier.size(width = if (doubled) 16.dp else 12.dp, height = 12.dp)
                    .semantics { contentDescription = label },
                contentAlignment = Alignment.TopStart,
            ) {
                QIcon(QIcons.check, size = 12.dp, tint = tint, strokeWidth = 2f)
                if (doubled) {
                    QIcon(
                        QIcons.check,
                        Modifier.padding(start = 4.dp),
                        size = 12.dp,
                        tint = tint,
                        strokeWidth = 2f,
                    )
                }
            }
        }
    }
}
