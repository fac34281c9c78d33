/*
 * Handles a renegotiation offer from the peer during a call, under the session's SDP lock. When
 * signaling is stable it answers. When both sides are offering and the session is not outgoing, it
 * rolls back its own offer, answers, and flags a renegotiation. After the lock is released, a
 * flagged renegotiation is started through renegotiateLocked.
 */
package im.qchat.app.call

import android.util.Log
import im.qchat.core.CallSignal
import im.qchat.core.encodeCallRenegotiate
import kotlinx.coroutines.sync.withLock
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.SessionDescription

internal class ReofferHandler(
    private val session: CallManager.Session,
    private val manager: CallManager,
    private val connection: PeerConnection,
    private val renegotiate: CallSignal.Renegotiate,
) {

    suspend operator fun invoke() {
        session.sdp.withLock {
            // An offer for a session that has since been replaced is ignored.
            if (manager.session != session) return@withLock
            val stable = !session.negotiating && connection.signalingState() == PeerConnection.SignalingState.STABLE
            // On an outgoing session that is mid-negotiation, nothing is done, so its own offer
            // stands and the peer's offer is dropped.
            if (stable) {
                answer()
            } else if (!session.outgoing) {
                // Glare: drop our own pending offer, answer theirs, then offer again afterwards.
                manager.rollback(session, connection)
                session.negotiatePending = true
                answer()
            }
        }
        // The flag may also have been set before this offer arrived; the session is checked again
        // because it may have changed.
        if (session.negotiatePending && manager.session == session) {
            manager.renegotiateLocked(session, connection)
        }
    }

    private suspend fun answer() {
        try {
            connection.setRemote(SessionDescription(SessionDescription.Type.OFFER, renegotiate.sdp))
            // Video direction is applied after the remote offer and before the answer is created,
            // so the answer reflects the current camera state.
            manager.applyVideoDirection(session, connection)
            val final = connection.createAnswerAwait()
            connection.setLocal(final)
            val peer = session.peer
            manager.send(
                peer,
                encodeCallRenegotiate(session.callId, true, session.cameraOn, final.description)
            )
            manager.remoteVideo(session, renegotiate.video)
        } catch (error: Exception) {
            Log.w("QCall", "answering a re-offer failed", error)
            // Best effort: leave the half-applied remote offer so the connection returns to stable.
            runCatching {
                // Rollback is only attempted while the offer is still pending, and runCatching
                // discards any failure.
                if (connection.signalingState() == PeerConnection.SignalingState.HAVE_REMOTE_OFFER) {
                    connection.setRemote(SessionDescription(SessionDescription.Type.ROLLBACK, ""))
                }
            }
        }
    }
}
