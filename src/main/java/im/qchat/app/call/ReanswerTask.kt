/*
 * Applies a renegotiation answer under the session's sdp lock, then starts any renegotiation
 * queued meanwhile.
 */
package im.qchat.app.call

import android.util.Log
import im.qchat.core.CallSignal
import kotlinx.coroutines.sync.withLock
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.SessionDescription

internal suspend fun reanswerTask(session: CallManager.Session, manager: CallManager, connection: PeerConnection, renegotiate: CallSignal.Renegotiate) {
    session.sdp.withLock {
        var error: Exception? = null
        // A stale session or no outstanding offer skips the answer, so late or duplicate answers
        // do nothing.
        if (manager.session === session && session.negotiating) {
            session.renegotiateTimeout?.cancel()
            try {
                val answer = SessionDescription(SessionDescription.Type.ANSWER, renegotiate.sdp)
                connection.setRemote(answer)
                // Cleared only if setRemote returns; if it throws, negotiating stays set.
                session.negotiating = false
                manager.remoteVideo(session, renegotiate.video)
            } catch (e: Exception) {
                error = e
            }
        }
        // Rollback runs here, still inside the sdp lock.
        error?.let {
            Log.w("QCall", "re-answer refused", it)
            // The answer was refused and the connection is left mid-offer:
            // roll it back.
            manager.rollback(session, connection)
        }
    }
    // A media change requested while this offer was in flight: renegotiate now.
    if (session.negotiatePending && manager.session === session) manager.renegotiateLocked(session, connection)
}
