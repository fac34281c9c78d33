/*
 * Renders an IDE preview that stacks a Connected call bar above a Reconnecting one, so both phases
 * can be compared in a single frame. Every callback is an empty lambda.
 */
package im.qchat.app.ui.calls

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import im.qchat.app.call.CallPhase

@Preview(name = "CallBar — reconnecting", showBackground = true, backgroundColor = 0xFF0F0F1E)
@Composable
fun CallBarPreviewReconnecting() {
    Column {
        OngoingCallBar(
            call = previewCall(CallPhase.Connected),
            onHangup = {}, onToggleMute = {}, onOpen = {},
            nowMs = 222_000L,
        )
        // This bar is the same as the one above except for the phase, and it passes nowMs as zero
        // instead of 222_000.
        OngoingCallBar(
            call = previewCall(CallPhase.Reconnecting),
            onHangup = {}, onToggleMute = {}, onOpen = {},
            nowMs = 0L,
        )
    }
}
