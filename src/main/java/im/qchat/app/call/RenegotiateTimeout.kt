package im.qchat.app.call

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock
import livekit.org.webrtc.PeerConnection

private class RenegotiateTimeout(
    private val session: CallManager.Session,
    private val manager: CallManager,
    private val connection: PeerConnection,
) {

    /**
     * If our offer is still unanswered ten seconds later on the same call, it is handed to
     * unanswered.
     */
    suspend operator fun invoke() {
        delay(10_000)
        session.sdp.withLock {
            if (manager.session == session && session.negotiating) {
                manager.unanswered(session, connection)
            }
        }
    }
}

/** Waits out our renegotiation offer on [pc] and hands it to unanswered if it stays unanswered. */
internal suspend fun CallManager.awaitRenegotiateTimeout(s: CallManager.Session, pc: PeerConnection) =
    RenegotiateTimeout(s, this, pc)()
