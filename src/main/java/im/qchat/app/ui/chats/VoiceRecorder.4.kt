package im.qchat.app.ui.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.ui.components.QIcon
import im.qchat.app.ui.components.QIcons
import im.qchat.app.ui.theme.Brand

/**
 * This is a RowScope extension so that weight(1f) can claim the width the parent row leaves free.
 */
@Composable
fun RowScope.RecordingBar(state: VoiceRecordState) {
    Row(
        modifier = Modifier
            .weight(1f)
            .height(44.dp)
            .clip(CircleShape)
            .background(Brand.surface)
            .border(1.dp, Brand.line, CircleShape)
            .padding(start = 14.dp, end = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        RecDot(paused = state.paused)
        Text(
            voiceClock(state.elapsedMs), color = Brand.text, fontSize = 14.sp, fontWeight = FontWeight.Medium,
            lineHeight = 20.sp,
        )
        // The waveform takes whatever width is left after the dot, the clock and the cancel hint.
        LiveWaveform(state.levels, Modifier.weight(1f).height(22.dp))
        val slide = state.slide
        // Once slide passes 0.7 the hint turns to the danger colour.
        val cancelText = if (slide > 0.7f) Brand.danger else Brand.dim
        Text(
            "‹ Slide to cancel", color = cancelText, fontSize = 12.sp, lineHeight = 16.sp,
            modifier = Modifier.graphicsLayer {
                // The text moves left 24dp per unit of slide and fades by 0.8 per unit. At slide
                // 0.5 it sits 12dp left at alpha 0.6, and at slide 1 it is 24dp left at alpha 0.2.
                translationX = -slide * 24.dp.toPx()
                alpha = 1f - 0.8f * slide
            },
        )
    }
}

@Composable
private fun LockHint(lift: Float, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(18.dp)
    // Border and icon switch to accent together when lift passes 0.6.
    val border = if (lift > 0.6f) Brand.accent else Brand.line
    val iconColor = if (lift > 0.6f) Brand.accent else Brand.soft
    Column(
        modifier = modifier
            .clip(shape)
            .background(Brand.surface.copy(alpha = 0.95f))
            .border(1.dp, border, shape)
            .padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        QIcon(QIcons.lock, null, 16.dp, iconColor)
        // The caret rises 6 raw pixels per unit of lift.
        Text(
            "⌃", color = Brand.dim, fontSize = 14.sp, lineHeight = 14.sp,
            modifier = Modifier.graphicsLayer { translationY = -lift * 6f },
        )
    }
}

private fun voiceMicCancelProgress(currentCancel: State<Float>): Float {
    return currentCancel.value
}

private fun voiceMicScale(scale: State<Float>): Float {
    return scale.value
}

// Mic button layer: press scale, drift with the cancel slide while held, fade when disabled.
private fun voiceMicGraphicsLayer(holding: Boolean, state: VoiceRecordState, enabled: Boolean, scale: State<Float>, currentCancel: State<Float>, graphicsLayer: GraphicsLayerScope) {
    graphicsLayer.scaleX = voiceMicScale(scale)
    graphicsLayer.scaleY = voiceMicScale(scale)
    // This shift applies only while holding. It uses the slide times the cancel progress, halved,
    // in raw pixels rather than dp.
    graphicsLayer.translationX = if (holding) -state.slide * voiceMicCancelProgress(currentCancel) * 0.5f else 0f
    graphicsLayer.alpha = if (enabled) 1f else 0.4f
}
