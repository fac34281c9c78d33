/*
 * Stacks four OngoingCallBar instances in a Column, each built from previewCall with a different
 * CallPhase and given a fixed nowMs and empty callbacks. This lets the bar's rendering for each
 * phase be checked without a live call.
 */
package im.qchat.app.ui.calls

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import im.qchat.app.call.CallPhase

// Previews for state-specific rendering: ongoing audio call, ongoing video
// call, mid-handshake, Ended-with-error.

@Preview(name = "CallBar — states", showBackground = true, backgroundColor = 0xFF0F0F1E)
@Composable
fun CallBarPreviewStates() {
    // The two Connected bars differ in nowMs, 222_000 versus 3_725_000. The Ended bar takes
    // previewCall's result and sets endReason through copy, so the other fields stay as
    // previewCall built them.
    Column {
        // Outgoing audio
        OngoingCallBar(previewCall(CallPhase.Connected), {}, {}, {}, nowMs = 222_000L)
        // Ongoing video
        OngoingCallBar(
            previewCall(CallPhase.Connected, video = true),
            {}, {}, {},
            nowMs = 3_725_000L,
        )
        // Mid-handshake audio
        OngoingCallBar(
            call = previewCall(CallPhase.Calling),
            onHangup = {}, onToggleMute = {}, onOpen = {},
            nowMs = 0L,
        )
        // Call ended with error
        OngoingCallBar(
            call = previewCall(CallPhase.Ended).copy(
                endReason = "Call ended",
            ),
            onHangup = {}, onToggleMute = {}, onOpen = {},
            nowMs = 0L,
        )
    }
}
