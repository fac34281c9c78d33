/*
 * Sends a fresh offer to renegotiate the current call, with the whole exchange held under the
 * session's sdp lock. When the session is busy it only sets negotiatePending. Otherwise it creates
 * and sets a local offer, sends it to the peer and arms a timeout, and it rolls back if any step
 * fails.
 */
package im.qchat.app.call

import android.util.Log
import im.qchat.core.encodeCallRenegotiate
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import livekit.org.webrtc.PeerConnection

internal suspend fun CallManager.renegotiateLocked(s: CallManager.Session, pc: PeerConnection) {
    s.sdp.withLock {
        if (session !== s) {
            return@withLock
        }
        // While an exchange is in flight or the signaling state is not STABLE, it only records
        // that an offer is still owed.
        if (s.negotiating ||
            pc.signalingState() != PeerConnection.SignalingState.STABLE
        ) {
            s.negotiatePending = true

            return@withLock
        }

        s.negotiatePending = false

        try {
            applyVideoDirection(s, pc)
            val offer = pc.createOfferAwait()
            pc.setLocal(offer)

            s.negotiating = true

            send(
                s.peer,
                encodeCallRenegotiate(s.callId, false, s.cameraOn, offer.description),
            )

            s.renegotiateTimeout?.cancel()
            s.renegotiateTimeout = scope.launch { awaitRenegotiateTimeout(s, pc) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(
                "QCall",
                "renegotiation failed",
                e,
            )

            rollback(s, pc)
        }
    }
}
