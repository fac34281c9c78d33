/*
 * Builds the in-call control bar from round toggle buttons and a red hangup button, all driven by
 * caller-supplied flags and callbacks. CallControls decides which buttons appear from showVideo
 * and videoOn, measures the available width, and picks one shared gap and button size so the row
 * fits. Each button remembers its own MutableInteractionSource and passes it to both pressScale
 * and clickable, so the shrink animation follows the same touches that trigger onClick. The
 * default ripple is switched off with indication = null.
 */
package im.qchat.app.ui.components

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.coerceIn
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import im.qchat.app.ui.theme.Brand

/**
 * A 56dp round call button. [active] lights it with the
 * accent; hangup uses [HangupButton]. Scales to 0.95 on press; glows when on.
 */
@Composable
fun CallRoundButton(
    icon: QIconDef,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    active: Boolean = false,
    size: Dp = 56.dp,
) {
    // Remembered so the same source survives recomposition; it feeds both the press scale and the
    // pressed-border check below.
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    val bg = if (active) Brand.accent.copy(alpha = 0.25f) else Brand.card.copy(alpha = 0.70f)
    // Active takes priority over pressed, so an active button keeps the full accent border even
    // while held down.
    val border = when {
        active -> Brand.accent
        pressed -> Brand.accent.copy(alpha = 0.4f)
        else -> Brand.line
    }
    Box(
        modifier = modifier
            .size(size)
            .pressScale(src, 0.95f)
            .qGlow(CircleShape, enabled = active)
            .clip(CircleShape)
            .background(bg)
            .border(1.dp, border, CircleShape)
            .clickable(
                interactionSource = src,
                indication = null,
                role = Role.Button,
                onClick = onClick,
            )
            .semantics {
                // The this. qualifier is needed because the function parameter of the same name
                // shadows the semantics property.
                this.contentDescription = contentDescription
                // Gives accessibility services an On/Off state to announce, since the button acts
                // as a toggle.
                stateDescription = if (active) "On" else "Off"
            },
        contentAlignment = Alignment.Center,
    ) {
        // The icon tint switches to Brand.soft on the tinted active background and uses Brand.text
        // otherwise.
        QIcon(icon, tint = if (active) Brand.soft else Brand.text)
    }
}

/** 56dp red hangup button with a danger-tinted glow. */
@Composable
fun HangupButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 56.dp,
) {
    // Press state is not collected here because the hangup border never changes; the source only
    // drives pressScale.
    val src = remember { MutableInteractionSource() }
    Box(
        modifier = modifier
            .size(size)
            .pressScale(src, 0.95f)
            .qGlow(CircleShape, Brand.danger.copy(alpha = 0.35f), 20.dp)
            .clip(CircleShape)
            .background(Brand.danger)
            .clickable(
                interactionSource = src,
                indication = null,
                role = Role.Button,
                onClick = onClick,
            )
            .semantics { contentDescription = "Hang up" },
        contentAlignment = Alignment.Center,
    ) {
        QIcon(QIcons.hangup, tint = Color.White)
    }
}

/**
 * The call control cluster: mute · [audio] · camera · flip · hangup, with an
 * optional "RELAYED" badge when [relayed] is set. Glassmorphism card,
 * springing layout (animateContentSize). Pure props; callers wire handlers.
 */
@Composable
fun CallControls(
    modifier: Modifier = Modifier,
    muted: Boolean = false,
    audioIcon: QIconDef = QIcons.speaker,
    audioLabel: String = "Speaker",
    audioActive: Boolean = false,
    videoOn: Boolean = false,
    relayed: Boolean = false,
    showVideo: Boolean = true,
    onToggleMute: () -> Unit = {},
    onAudio: () -> Unit = {},
    onToggleVideo: () -> Unit = {},
    onFlip: () -> Unit = {},
    onHangup: () -> Unit = {},
) {
    Column(
        modifier = modifier
            .glass(RoundedCornerShape(24.dp))
            .padding(horizontal = 20.dp, vertical = 16.dp)
            .animateContentSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The badge row is composed only when relayed, and animateContentSize on the column
        // animates the height change when it appears or disappears.
        if (relayed) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                QIcon(QIcons.relay, size = 12.dp, tint = Brand.dim)
                Text("RELAYED", color = Brand.dim, fontSize = 10.sp, letterSpacing = 0.3.em, lineHeight = 15.sp)
            }
        }
        // Mute, audio and hangup are always present (3); camera adds one when showVideo is set,
        // and flip adds one more only when video is also on. For example, showVideo=true and
        // videoOn=true gives 5, while showVideo=false gives 3 whatever videoOn is.
        val buttonCount = 3 + (if (showVideo) 1 else 0) + (if (showVideo && videoOn) 1 else 0)

        BoxWithConstraints(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // The wide 16dp gap is used only if every button fits at full 56dp size. For 5 buttons
            // that needs 56*5 + 16*4 = 344dp; at a smaller width the gap drops to 8dp.
            val gap = if (maxWidth >= (56.dp * buttonCount + 16.dp * (buttonCount - 1))) 16.dp else 8.dp
            // The width left after the gaps is split evenly and clamped to 40..56dp. For example,
            // maxWidth 300dp with 5 buttons gives gap 8dp and (300 - 32) / 5 = 53.6dp; at 180dp
            // the result is 29.6dp, which is clamped up to 40dp.
            val buttonSize = ((maxWidth - gap * (buttonCount - 1)) / buttonCount).coerceIn(40.dp, 56.dp)
            Row(
                horizontalArrangement = Arrangement.spacedBy(gap),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Active means muted, so the highlighted state here signals that the mic is off.
                CallRoundButton(
                    icon = if (muted) QIcons.micOff else QIcons.mic,
                    contentDescription = if (muted) "Unmute" else "Mute",
                    onClick = onToggleMute,
                    active = muted,
                    size = buttonSize,
                )
                // audioLabel appears only in the spoken description, not as visible text.
                CallRoundButton(
                    icon = audioIcon,
                    contentDescription = "Audio output: $audioLabel",
                    onClick = onAudio,
                    active = audioActive,
                    size = buttonSize,
                )
                if (showVideo) {
                    CallRoundButton(
                        icon = if (videoOn) QIcons.video else QIcons.videoOff,
                        contentDescription = if (videoOn) "Turn camera off" else "Turn camera on",
                        onClick = onToggleVideo,
                        active = videoOn,
                        size = buttonSize,
                    )
                    // The camera flip control is shown only while the camera is on, which matches
                    // the count used in buttonCount.
                    if (videoOn) {
                        CallRoundButton(
                            icon = QIcons.flip,
                            contentDescription = "Switch camera",
                            onClick = onFlip,
                            size = buttonSize,
                        )
                    }
                }
                // Hangup always sits last in the row and shares the computed size.
                HangupButton(onClick = onHangup, size = buttonSize)
            }
        }
    }
}
