package im.qchat.app.ui.chats

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.hapticfeedback.LocalHapticFeedback
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import im.qchat.app.ui.components.QIcon
import im.qchat.app.ui.components.QIcons
import im.qchat.app.ui.components.qGlow
import im.qchat.app.ui.theme.Brand

// Press-and-hold microphone button with its lock hint.
@Composable
fun VoiceMicButton(
    state: VoiceRecordState,
    mic: MicPermission,
    cancelPx: Float,
    enabled: Boolean = true
) {
    val haptics = LocalHapticFeedback.current
    val density = LocalDensity.current
    val lockPx = with(density) { 72.dp.toPx() }
    val holding = state.phase == RecordPhase.Holding

    // Always read the latest cancel threshold, never below 120dp.
    val currentCancel by rememberUpdatedState(cancelPx.coerceAtLeast(with(density) { 120.dp.toPx() }))

    val scale by animateFloatAsState(
        targetValue = if (holding) 1.35f else 1.0f,
        animationSpec = tween(durationMillis = 160),
        label = "micScale"
    )

    Box(modifier = Modifier.size(44.dp), contentAlignment = Alignment.Center) {
        if (holding) {
            val lift = state.lift
            LockHint(
                lift = lift,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .offset {
                        // The hint rises with lift. At lift 1 it sits 64dp + 0.4 × 72dp ≈ 92.8dp
                        // above the bottom, converted to pixels.
                        IntOffset(
                            x = 0,
                            y = -(with(density) { 64.dp.toPx() } + state.lift * lockPx * 0.4f).toInt()
                        )
                    }
                    .requiredSize(width = 36.dp, height = 64.dp)
            )
        }

        Box(
            modifier = Modifier
                .size(44.dp)
                .graphicsLayer {
                    // Scaling in graphicsLayer enlarges only the drawing. Layout stays 44dp, so
                    // siblings don't shift.
                    scaleX = scale
                    scaleY = scale
                }
                .qGlow(
                    shape = CircleShape,
                    active = holding
                )
                .clip(CircleShape)
                .background(if (holding) Brand.danger else Brand.accent)
                .pointerInput(enabled) {
                    // pointerInput is keyed on enabled, so changing it restarts this block. While
                    // disabled, the button handles no touches.
                    if (!enabled) return@pointerInput
                    awaitEachGesture {
                        // requireUnconsumed = false lets a press start recording even when another
                        // handler has already consumed the down event.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        haptics.performHapticFeedback(HapticFeedbackType.LongPress)

                        // Start capture.
                        val held = mic.start()
                        // When capture fails to start, the gesture stops here without tracking the
                        // drag.
                        if (!held) {
                            state.onReleaseNotHeld()
                            return@awaitEachGesture
                        }
                        state.onHeld(0f, 0f, lockPx, currentCancel)

                        var cancelled = false
                        // The flag is set again on every move, so only the pointer's last position
                        // decides whether the release cancels. Dragging back inside the threshold
                        // clears it.
                        drag(down.id) { change: PointerInputChange ->
                            val dx = change.position.x - down.position.x
                            val dyUp = down.position.y - change.position.y
                            // Leftward drag past the threshold cancels.
                            if (dx < -currentCancel) {
                                cancelled = true
                                change.consume()
                                return@drag
                            }
                            cancelled = false
                            state.onDrag(
                                dx,
                                dyUp,
                                lockPx,
                                currentCancel
                            )
                            // Once the finger is 72dp above where it pressed, the lock is
                            // triggered. This repeats on each further move while the finger stays
                            // that high.
                            if (dyUp >= lockPx) {
                                state.onReleaseLocked()
                            }
                            change.consume()
                        }
                        // Released without locking.
                        if (state.phase != RecordPhase.Locked) {
                            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                            // A cancelled release calls neither onRelease nor onDrag for that
                            // final move.
                            if (!cancelled) state.onRelease()
                        }
                    }
                }
                .semantics {
                    contentDescription = "Hold to record a voice message"
                },
            contentAlignment = Alignment.Center
        ) {
            QIcon(
                QIcons.mic,
                size = 20.dp,
                tint = if (holding) Color.White else Brand.onAccent
            )
        }
    }
}
