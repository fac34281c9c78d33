package im.qchat.app.ui.chats

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import im.qchat.app.ui.components.QIcon
import im.qchat.app.ui.components.QIconDef
import im.qchat.app.ui.theme.Brand
import im.qchat.app.ui.theme.QTheme

// Pulsing recording indicator; dimmed and held at half alpha while paused.
@Composable
private fun RecDot(paused: Boolean) {
    val t = rememberInfiniteTransition(label = "rec")
    val a by t.animateFloat(1f, 0.25f, infiniteRepeatable(tween(650), RepeatMode.Reverse), label = "recDot")
    // The animated alpha is read inside graphicsLayer, so each frame only redraws the layer. The
    // pulse keeps running while paused but is not shown.
    Box(
        Modifier.size(10.dp).graphicsLayer { alpha = if (paused) 0.5f else a }
            .background(if (paused) Brand.dim else Brand.danger, CircleShape)
    )
}

// Draws the most recent levels as right-aligned rounded bars that fit the available width.
@Composable
private fun LiveWaveform(levels: List<Float>, modifier: Modifier = Modifier) {
    val active = Brand.soft
    val draw: DrawScope.() -> Unit = remember(levels, active) {
        {
            val barW = 2.5.dp.toPx(); val gap = 2.dp.toPx()
            // Fits as many bars as the width allows, counting one trailing gap. At 100px width
            // with 2.5px bars and 2px gaps, (100 + 2) / 4.5 gives 22 bars; at least one is always
            // kept.
            val maxBars = ((size.width + gap) / (barW + gap)).toInt().coerceAtLeast(1)
            val tail = levels.takeLast(maxBars)
            // Right-aligns the bars so the newest level sits at the right edge. With 22 bars at
            // 100px, x starts at 3 and the last bar ends exactly at 100.
            var x = size.width - tail.size * (barW + gap) + gap
            // Levels below 0.22 are raised so quiet input still shows a visible bar; empty levels
            // draw nothing.
            tail.forEach { f ->
                val h = size.height * f.coerceIn(0.22f, 1f)
                drawRoundRect(active, topLeft = Offset(x, (size.height - h) / 2f),
                    size = Size(barW, h), cornerRadius = CornerRadius(barW / 2f))
                x += barW + gap
            }
        }
    }
    Canvas(modifier, onDraw = draw)
}

@Composable
private fun RoundAction(icon: QIconDef, label: String, tint: Color = Brand.soft, onClick: () -> Unit) {
    Box(
        Modifier.size(40.dp).clip(CircleShape).border(1.dp, Brand.line, CircleShape)
            .clickable(role = Role.Button, onClick = onClick).semantics { contentDescription = label },
        contentAlignment = Alignment.Center
    ) { QIcon(icon, size = 18.dp, tint = tint) }
}

@Preview @Composable private fun LockedRecordingBarPreview() { QTheme { Box(Modifier.background(Brand.bg).fillMaxSize()) } }
