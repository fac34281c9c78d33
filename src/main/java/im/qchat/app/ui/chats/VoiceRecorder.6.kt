package im.qchat.app.ui.chats

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import kotlinx.coroutines.delay

@Composable
fun HoldToRecordTooltip(state: VoiceRecordState) {
    if (!state.tooltip) return
    MicCoachMark("Hold to record, release to send")
}

@Composable
fun VoiceCoachMark(show: Boolean, onDismiss: () -> Unit) {
    // Returning early leaves composition, cancelling any pending dismiss timer.
    if (!show) return
    // Dismisses the coach mark on its own after seven seconds.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so recomposition keeps the running countdown instead of restarting it.
        delay(7_000)
        onDismiss()
    }
    MicCoachMark("Hold to record a voice message", onClick = onDismiss, icon = true)
}
