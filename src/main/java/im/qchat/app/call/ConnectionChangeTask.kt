/*
 * Maps peer connection state changes onto the call: a disconnect only downgrades a live call,
 * FAILED ends it as a failed outcome, and other states change nothing.
 */
package im.qchat.app.call

import im.qchat.core.CallOutcome
import im.qchat.core.HangupReason
import livekit.org.webrtc.PeerConnection

// Handles a connection state change off the WebRTC callback thread. Callbacks
// from a session that is no longer current are ignored; promotion to Connected
// goes through onConnected.
internal fun connectionChangeTask(manager: CallManager, observer: CallManager.Observer, newState: PeerConnection.PeerConnectionState) {
    if (manager.session !== observer.s) return
    when (newState) {
        PeerConnection.PeerConnectionState.CONNECTED -> manager.onConnected(observer.s)
        PeerConnection.PeerConnectionState.DISCONNECTED -> manager.update(observer.s) {
            // Phases other than Connected come back unchanged, so a call still being set up never
            // shows as reconnecting.
            if (it.phase == CallPhase.Connected) it.copy(phase = CallPhase.Reconnecting) else it
        }
        PeerConnection.PeerConnectionState.FAILED -> manager.end(observer.s, "Connection lost", HangupReason.NORMAL, CallOutcome.FAILED)
        else -> {}
    }
}
