/*
 * Turns the callback-based PeerConnection SDP operations into suspend functions. Each one
 * registers an SdpAdapter whose success callback resumes the coroutine and whose failure callback
 * resumes it with an IllegalStateException carrying a step prefix. Callers such as renegotiation
 * can then chain create, set-local and send in straight-line code with try/catch.
 */
package im.qchat.app.call

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import livekit.org.webrtc.MediaConstraints
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.SessionDescription

/**
 * The offer is created with empty MediaConstraints, so no extra options are requested.
 */
internal suspend fun PeerConnection.createOfferAwait(): SessionDescription = suspendCancellableCoroutine { c ->
    createOffer(object : SdpAdapter() {
        override fun onCreateSuccess(sdp: SessionDescription?) {
            // A null description reported as success is treated as a failure, so callers get a
            // non-null offer or an exception.
            sdp?.let { c.resume(it) }
                ?: c.resumeWithException(
                    IllegalStateException(
                        "offer",
                    ),
                )
        }

        override fun onCreateFailure(error: String?) {
            // The prefix shows which step failed, and a null error text prints as "null".
            c.resumeWithException(IllegalStateException("offer: $error"))
        }
    }, MediaConstraints())
}

internal suspend fun PeerConnection.createAnswerAwait(): SessionDescription = suspendCancellableCoroutine { c ->
    createAnswer(object : SdpAdapter() {
        override fun onCreateSuccess(sdp: SessionDescription?) {
            sdp?.let { c.resume(it) }
                ?: c.resumeWithException(
                    IllegalStateException(
                        "answer",
                    ),
                )
        }

        override fun onCreateFailure(error: String?) {
            c.resumeWithException(IllegalStateException("answer: $error"))
        }
    }, MediaConstraints())
}

/**
 * Suspends until setLocalDescription reports back, and failures surface as exceptions tagged
 * "local".
 */
internal suspend fun PeerConnection.setLocal(d: SessionDescription) = suspendCancellableCoroutine<Unit> { c ->
    setLocalDescription(object : SdpAdapter() {
        override fun onSetSuccess() {
            c.resume(Unit)
        }

        override fun onSetFailure(error: String?) {
            c.resumeWithException(IllegalStateException("local: $error"))
        }
    }, d)
}

/**
 * The remote side follows the same pattern, tagged "remote" so the two can be told apart in logs.
 */
internal suspend fun PeerConnection.setRemote(d: SessionDescription) = suspendCancellableCoroutine<Unit> { c ->
    setRemoteDescription(object : SdpAdapter() {
        override fun onSetSuccess() {
            c.resume(Unit)
        }

        override fun onSetFailure(error: String?) {
            c.resumeWithException(IllegalStateException("remote: $error"))
        }
    }, d)
}
