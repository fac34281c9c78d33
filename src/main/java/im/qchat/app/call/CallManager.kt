/*
 * Runs at most one voice or video call at a time over WebRTC. Decoded call signals are queued onto
 * a main-thread coroutine scope and routed by kind to handlers that create, answer, renegotiate or
 * end the single Session. User actions (start, accept, decline, hang up, mute, camera, route)
 * change that same Session and publish the result through the CallUi state flow via update, which
 * ignores stale sessions and re-derives the video flag. Peer connection setup, local media and ICE
 * candidate batching all work through the Session's fields. end clears session first, so teardown,
 * history recording and the timed clearing of the end screen run once per call.
 */
package im.qchat.app.call

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.content.ContextCompat
import im.qchat.app.notify.Foreground
import im.qchat.app.ui.settings.AppPrefs
import im.qchat.app.ui.title
import im.qchat.core.CallLogEntry
import im.qchat.core.CallOutcome
import im.qchat.core.CallSignal
import im.qchat.core.HangupReason
import im.qchat.core.QClient
import im.qchat.core.QEvent
import im.qchat.core.callVerificationCode
import im.qchat.core.decodeCallMessage
import im.qchat.core.encodeCallAnswer
import im.qchat.core.encodeCallBusy
import im.qchat.core.encodeCallHangup
import im.qchat.core.encodeCallOffer
import im.qchat.core.encodeCallRenegotiate
import im.qchat.core.encodeIceCandidates
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeoutOrNull
import livekit.org.webrtc.AudioSource
import livekit.org.webrtc.AudioTrack
import livekit.org.webrtc.Camera2Enumerator
import livekit.org.webrtc.CameraVideoCapturer
import livekit.org.webrtc.DataChannel
import livekit.org.webrtc.DefaultVideoDecoderFactory
import livekit.org.webrtc.DefaultVideoEncoderFactory
import livekit.org.webrtc.EglBase
import livekit.org.webrtc.IceCandidate
import livekit.org.webrtc.MediaConstraints
import livekit.org.webrtc.MediaStream
import livekit.org.webrtc.MediaStreamTrack
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.PeerConnectionFactory
import livekit.org.webrtc.RTCStatsCollectorCallback
import livekit.org.webrtc.RtpReceiver
import livekit.org.webrtc.RtpTransceiver
import livekit.org.webrtc.SessionDescription
import livekit.org.webrtc.SurfaceTextureHelper
import livekit.org.webrtc.VideoCapturer
import livekit.org.webrtc.VideoSource
import livekit.org.webrtc.VideoTrack
import livekit.org.webrtc.audio.JavaAudioDeviceModule

/**
 * Runs the device's single call. Signaling arrives through [onEvent]; the UI observes
 * [state] / [localVideo] / [remoteVideo].
 */
class CallManager(private val context: Context, private val client: QClient) {

    /**
     * Session fields are plain vars because they are changed from coroutines on this main-thread
     * scope; WebRTC and camera callbacks launch onto it before touching them. SupervisorJob keeps
     * one failed task from cancelling the others.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * A getter, so the preferences are looked up again on every read rather than captured once.
     */
    private val prefs get() = AppPrefs.of(context)
    /**
     * Route changes reported by our own audio stack refresh only the current session's routes, and
     * refreshFallbackRoutes ignores them while a system call object exists.
     */
    private val audio = CallAudio(context).apply { onRoutesChanged = { session?.let { refreshFallbackRoutes(it) } } }
    private val telecom = TelecomCalls(context, scope)

    /**
     * Null means nothing to show. After an end with a reason, it keeps the Ended phase for
     * ENDED_SHOWN_MS before going back to null.
     */
    private val _state = MutableStateFlow<CallUi?>(null)
    val state: StateFlow<CallUi?> = _state
    private val _localVideo = MutableStateFlow<VideoTrack?>(null)
    val localVideo: StateFlow<VideoTrack?> = _localVideo
    /**
     * Set by Observer.onTrack when a remote video track arrives, and reset to null in end.
     */
    internal val _remoteVideo = MutableStateFlow<VideoTrack?>(null)
    val remoteVideo: StateFlow<VideoTrack?> = _remoteVideo

    /** While true, incoming offers get a busy reply and outgoing calls don't start. */
    var otherCallActive: () -> Boolean = { false }

    // one shared EGL context for the renderers, the codecs and the camera
    val eglBase: EglBase by lazy { EglBase.create() }
    /**
     * Counts signals handed to the scope by onEvent whose handling has not finished; awaitSignals
     * polls it.
     */
    private val inFlight = AtomicInteger(0)

    /**
     * Reset to true by startCamera, because createCamera prefers the front camera. After that it
     * follows the results of flipCamera.
     */
    internal val _frontCamera = MutableStateFlow(true)
    val frontCamera: StateFlow<Boolean> = _frontCamera

    // -- session --

    internal class Session(val callId: ULong, val peer: ByteArray, val video: Boolean, val outgoing: Boolean) {
        /**
         * Wall-clock time when the session object is built; history uses it as the start time even
         * for calls that never connected.
         */
        val startedAt = System.currentTimeMillis()
        /**
         * Sticky: set once either side had video, so history records a video call even if the
         * camera was later turned off.
         */
        var usedVideo = video
        var remoteVideoOn = video
        /**
         * True when there is no contact, the lookup failed, or the contact isn't accepted; accept
         * then forces relay-only ICE.
         */
        var stranger = false
        var telecom: TelecomCalls.TelecomCall? = null
        /**
         * Set by selectRoute; from then on applyDefaultRoute leaves the route alone.
         */
        var userRoute = false
        /**
         * Guards the single default-route pass made when the system call first reports a current
         * route.
         */
        var routedDefault = false
        /**
         * Set when setCamera restarts CallService with the camera, so later toggles don't restart
         * it again.
         */
        var serviceCamera = false
        var pc: PeerConnection? = null
        /**
         * The peer device this call is bound to, taken from the offer or the answer. Once set,
         * ICE, hangup and renegotiate signals from the peer's other devices are dropped. An
         * outgoing call has none until answered.
         */
        var remoteDevice: UShort? = null
        var videoSource: VideoSource? = null
        var videoTrack: VideoTrack? = null
        var capturer: VideoCapturer? = null
        var textureHelper: SurfaceTextureHelper? = null
        var audioSource: AudioSource? = null
        var audioTrack: AudioTrack? = null
        var frontCamera = true
        /**
         * Until true, incoming candidates wait in remoteCandidates, because they can't be added
         * before a remote description exists.
         */
        var remoteDescSet = false
        /**
         * Until our offer or answer has been sent, local candidates are held back so they never
         * reach the peer ahead of the description.
         */
        var signalReady = false
        /**
         * Becomes true on the peer's first Renegotiate signal; unanswered uses it to tell a peer
         * that never renegotiates from one that is just slow.
         */
        var peerRenegotiates = false
        /**
         * Candidates are kept as "a=candidate..." lines, the same form used when sending and when
         * draining.
         */
        val remoteCandidates = ArrayList<String>()
        val localCandidates = ArrayList<String>()
        val sdp = Mutex()
        var timeout: Job? = null
        var flushJob: Job? = null
        var statsJob: Job? = null
        /**
         * Outgoing: an answer was received. Incoming: our answer was built and is being sent.
         * Renegotiation is only allowed once it is true.
         */
        var answered = false
        var cameraOn = false
        /**
         * Only one renegotiation offer is in flight at a time; renegotiate sets negotiatePending
         * instead of starting a second one.
         */
        var negotiating = false
        var negotiatePending = false
        var renegotiateTimeout: Job? = null
        var noticeJob: Job? = null
        /**
         * The peer's offer SDP, kept from startIncoming until accept uses it.
         */
        var remoteOffer: String? = null
        var toldCameraOff = false
    }

    /**
     * The one live call. Every asynchronous continuation compares its captured session by identity
     * against this field to find out whether its call has been ended or replaced.
     */
    internal var session: Session? = null

    // ------------------------------------------------------------------
    // signaling in
    // ------------------------------------------------------------------

    fun onEvent(e: QEvent) {
        // Events that are not calls, and messages that don't decode, are dropped before anything
        // is counted.
        if (e !is QEvent.Call) return
        val sig = decodeCallMessage(e.message) ?: return
        // Incremented before launching, so awaitSignals sees the signal as pending even before its
        // coroutine starts.
        inFlight.incrementAndGet()
        scope.launch {
            try {
                onSignal(e.peer, e.deviceNo, sig)
            } finally {
                inFlight.decrementAndGet()
            }
        }
    }

    /** Wait until every queued call signal has been processed, or the timeout passes. */
    suspend fun awaitSignals(timeoutMs: Long): Unit? =
        withTimeoutOrNull(timeoutMs) { while (inFlight.get() > 0) delay(20) }

    /**
     * Returns false when no account is loaded, so in that case our own devices' signals are
     * treated as the peer's.
     */
    private fun isMe(peer: ByteArray): Boolean {
        val me = client.account()?.accountId ?: return false
        return me.contentEquals(peer)
    }

    /**
     * Signals that carry another call id find no session and are ignored.
     */
    private fun sessionFor(callId: ULong): Session? = session?.takeIf { it.callId == callId }

    private suspend fun onSignal(peer: ByteArray, device: UShort, signal: CallSignal) {
        val mine = isMe(peer)
        when (signal) {
            is CallSignal.Offer -> {
                // An offer from one of our own devices is not a call to this device.
                if (mine) return
                onOffer(peer, device, signal)
            }
            is CallSignal.Answer -> {
                val s = sessionFor(signal.callId) ?: return
                // answers from our own other devices, and stale addressing, are ignored
                if (!s.outgoing || s.answered || !s.peer.contentEquals(peer)) return
                // Set before any further work, so a second delivery of the same answer fails the
                // check above.
                s.answered = true
                s.remoteDevice = device
                // The answer arrived, so the outgoing no-answer timer must not end the call.
                s.timeout?.cancel()
                audio.stopRingback()
                s.telecom?.active()
                update(s) { it.copy(phase = CallPhase.Connecting) }
                try {
                    s.pc?.let {
                        it.setRemote(SessionDescription(SessionDescription.Type.ANSWER, signal.sdp))
                    }
                    // Set only after setRemote succeeds, so candidates that arrived early are
                    // added now by drainRemoteCandidates and later ones go straight in.
                    s.remoteDescSet = true
                    drainRemoteCandidates(s)
                    // A camera change made before the answer reaches the peer by renegotiation.
                    s.pc?.let { if (s.cameraOn != s.video) renegotiate(s, it) }
                } catch (e: Throwable) {
                    // setRemote throws on an answer it can't apply; the call then ends as failed
                    // and a normal hangup is sent.
                    end(s, "Call failed", HangupReason.NORMAL, CallOutcome.FAILED)
                }
            }
            is CallSignal.Ice -> {
                val s = sessionFor(signal.callId) ?: return
                if (!s.peer.contentEquals(peer)) return
                // Once the call is bound to a device, candidates from the peer's other devices are
                // ignored. Before that, candidates from any device are buffered.
                s.remoteDevice?.let { if (it != device) return }
                // Buffered until the remote description is set; drained at once if it already is.
                s.remoteCandidates.addAll(signal.candidates)
                if (s.remoteDescSet) drainRemoteCandidates(s)
            }
            is CallSignal.Hangup -> {
                val s = sessionFor(signal.callId) ?: return
                if (mine) {
                    // declined by my own other device: the incoming ring on THIS device stops
                    if (!s.outgoing && phase(s) == CallPhase.Incoming) {
                        // The hangup is null, so nothing is sent back, because the decision came
                        // from our own device.
                        val elsewhere = signal.reason == HangupReason.ACCEPTED_ELSEWHERE
                        end(
                            s, if (elsewhere) "Answered on another device" else "Declined", null,
                            if (elsewhere) CallOutcome.ANSWERED_ELSEWHERE else CallOutcome.DECLINED,
                        )
                    }
                    return
                }
                if (!s.peer.contentEquals(peer)) return
                s.remoteDevice?.let { if (it != device) return }
                // Outcome example: a peer hanging up an incoming call that had connected passes
                // MISSED here, but end records ANSWERED because connectedAt is set. Only calls
                // that never connected keep DECLINED, MISSED or FAILED.
                val declined = signal.reason == HangupReason.DECLINED
                // Missed only when the incoming call was still ringing here when the peer gave up.
                val missed = !s.outgoing && phase(s) == CallPhase.Incoming
                end(
                    s, when {
                        declined -> "Declined"
                        missed -> "Missed call"
                        else -> "Call ended"
                    }, null,
                    if (declined) CallOutcome.DECLINED else if (!s.outgoing) CallOutcome.MISSED else CallOutcome.FAILED,
                    byThem = true,
                )
            }
            is CallSignal.Busy -> {
                val s = sessionFor(signal.callId) ?: return
                // Busy is honoured only for our own outgoing call to that peer before it was
                // answered.
                if (s.outgoing && !s.answered && s.peer.contentEquals(peer)) {
                    audio.busyTone()
                    end(s, "Busy", null, CallOutcome.BUSY)
                }
            }
            is CallSignal.Renegotiate -> {
                val s = sessionFor(signal.callId) ?: return
                if (mine || !s.peer.contentEquals(peer)) return
                // Renegotiation comes only from the bound device and only after the call has been
                // answered.
                if (s.remoteDevice != device || !s.answered) return
                s.peerRenegotiates = true
                // The answer flag splits a reply to our renegotiation offer from a new offer made
                // by the peer.
                if (signal.answer) onReanswer(s, signal) else onReoffer(s, signal)
            }
        }
    }

    private suspend fun onOffer(peer: ByteArray, device: UShort, offer: CallSignal.Offer) {
        val cur = session
        if (cur != null) {
            // The same offer delivered twice is ignored.
            if (cur.callId == offer.callId) return // duplicate delivery
            if (cur.outgoing && !cur.answered && cur.peer.contentEquals(peer)) {
                // glare: two call attempts crossed on the wire. The lower call id wins on both sides.
                if (offer.callId < cur.callId) {
                    val wantVideo = cur.video
                    // reason null clears the UI at once with no end screen; record=false keeps the
                    // dropped attempt out of history. The NORMAL hangup still goes to the peer.
                    end(cur, reason = null, hangup = HangupReason.NORMAL, outcome = CallOutcome.CANCELLED, record = false)
                    // autoAccept skips ringing, because the user already chose to call this peer.
                    startIncoming(peer, device, offer.copy(video = offer.video || wantVideo), autoAccept = true)
                }
                return // the arriving attempt has the higher id: ours stands
            }
            // busy with another call
            runCatching { send(peer, encodeCallBusy(offer.callId)) }
            recordHistory(peer, offer.callId, offer.video, false, System.currentTimeMillis(), 0u, CallOutcome.MISSED)
            return
        }
        // Another call elsewhere in the app counts as busy in the same way.
        if (otherCallActive()) {
            runCatching { send(peer, encodeCallBusy(offer.callId)) }
            recordHistory(peer, offer.callId, offer.video, false, System.currentTimeMillis(), 0u, CallOutcome.MISSED)
            return
        }
        startIncoming(peer, device, offer, autoAccept = false)
    }

    private suspend fun startIncoming(peer: ByteArray, device: UShort, offer: CallSignal.Offer, autoAccept: Boolean) {
        // The session is published before the contact lookup, so a second offer arriving in the
        // meantime is answered busy.
        val s = Session(offer.callId, peer, offer.video, outgoing = false)
        s.remoteDevice = device
        s.remoteOffer = offer.sdp
        session = s
        val contact = runCatching { client.contact(peer) }.getOrNull()
        // Unaccepted, unknown, or failed to look up all count as a stranger.
        s.stranger = contact?.accepted != true
        _state.value = CallUi(s.callId, peer, contact?.let { title(it) } ?: "Unknown caller", contact?.avatarPath, offer.video, outgoing = false,
            phase = CallPhase.Incoming, cameraOn = offer.video, remoteVideo = offer.video, stranger = s.stranger)
        // The non-null assertion holds because the state was assigned just above.
        addToTelecom(s, _state.value!!.name, incoming = true)
        if (autoAccept) {
            accept()
            return
        }
        // RingPolicy decides whether to ring; the overlay or notification below appears either
        // way.
        if (RingPolicy.shouldRing(context)) audio.startRinging()
        if (Foreground.visible) {
            _showIncoming.tryEmit(Unit) // in-app: the activity shows the overlay
        } else {
            CallNotifications.showIncoming(context, _state.value!!) // backgrounded: system notification
        }
        // After RING_TIMEOUT_MS (45 s) a still-ringing call is ended as missed, and a normal
        // hangup is sent to the caller.
        s.timeout = scope.launch {
            delay(RING_TIMEOUT_MS)
            if (session === s && phase(s) == CallPhase.Incoming) {
                end(s, "Missed call", HangupReason.NORMAL, CallOutcome.MISSED)
            }
        }
    }

    /** The app left the foreground mid-ring: convert the in-app overlay to a system notification. */
    fun onAppHidden() {
        // Only a call still ringing is moved to a notification; other phases are left alone.
        val s = _state.value ?: return
        if (s.phase == CallPhase.Incoming) CallNotifications.showIncoming(context, s)
    }

    /**
     * Each listener callback first checks that s is still the current session, so late callbacks
     * from a finished call do nothing.
     */
    private fun addToTelecom(s: Session, name: String, incoming: Boolean) {
        s.telecom = telecom.add(name, incoming, s.video, object : TelecomCalls.Listener {
            override fun onAnswer() {
                if (session !== s || phase(s) != CallPhase.Incoming) return
                if (!hasMicrophone()) {
                    // no microphone permission: hand the ring back to the notification
                    _state.value?.let { CallNotifications.showIncoming(context, it) }
                    return
                }
                // fromSystem makes accept start with the camera off.
                accept(fromSystem = true)
            }
            override fun onDisconnect() {
                if (session !== s) return
                // an unanswered incoming call is declined, anything else hung up
                if (!s.outgoing && phase(s) == CallPhase.Incoming) decline() else hangup()
            }
            override fun onRoutes(routes: List<AudioRoute>, current: AudioRoute?) {
                // Returns when the system call is gone or has failed; routes then come from
                // refreshFallbackRoutes.
                if (session !== s || s.telecom?.failed != false) return
                update(s) { it.copy(routes = sortRoutes(routes), route = current) }
                // The first route report that names a current route triggers the default route,
                // once per session.
                if (!s.routedDefault && current != null) {
                    s.routedDefault = true
                    applyDefaultRoute(s)
                }
                applyProximity(s)
            }
            override fun onMuted(muted: Boolean) {
                if (session !== s) return
                s.audioTrack?.setEnabled(!muted)
                update(s) { it.copy(muted = muted) }
            }
            override fun onFailed() {
                if (session !== s) return
                // Clearing telecom makes later code use CallAudio and refreshFallbackRoutes.
                s.telecom = null // the framework is gone: finish the call on our own audio stack
                val p = _state.value?.phase
                // The audio takeover only happens for calls already past ringing that have not
                // ended.
                if (p != null && p != CallPhase.Incoming && p != CallPhase.Ended) {
                    audio.takeOver(_state.value?.video == true)
                    refreshFallbackRoutes(s)
                }
            }
        })
    }

    /** Own-stack route enumeration once the connection has no system call to report through. */
    private fun refreshFallbackRoutes(s: Session) {
        // Skipped while a system call exists, because routes then come through onRoutes.
        if (session !== s || s.telecom != null) return
        update(s) { it.copy(routes = audio.routes(), route = audio.currentRoute()) }
        applyProximity(s)
    }

    private fun hasMicrophone(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    /** Bring the audio stack up: through the system call when it has one, our own stack otherwise. */
    private fun startAudio(s: Session, speaker: Boolean) {
        // The first argument tells CallAudio whether a system call is carrying the audio; speaker
        // is the initial loudspeaker wish, which for calls is whether video was asked for.
        audio.start(s.telecom != null, speaker)
        if (s.telecom == null) refreshFallbackRoutes(s)
        applyProximity(s)
    }

    /** Proximity screen-off only for a voice call held at the earpiece (or with no known route),
     *  and not while it is still ringing. */
    private fun applyProximity(s: Session) {
        val ui = _state.value ?: return
        if (session !== s) return
        // Example: a voice call with no known route counts as earpiece, so proximity turns on once
        // it stops ringing. A video call never turns proximity on.
        val ear = ui.route?.kind == RouteKind.Earpiece || (ui.route == null && !ui.video)
        audio.setProximity(!ui.video && ear && ui.phase != CallPhase.Incoming)
    }

    /** Put the call on its default route, unless the user picked one. */
    private fun applyDefaultRoute(s: Session) {
        // Skipped once the user has chosen a route.
        if (session !== s || s.userRoute) return
        val ui = _state.value ?: return
        if (ui.phase == CallPhase.Incoming || ui.phase == CallPhase.Ended) return
        // When defaultRoute returns null, the route is left as it is.
        defaultRoute(ui.routes, ui.route, ui.video)?.let { routeTo(s, it) }
    }

    private fun routeTo(s: Session, r: AudioRoute) {
        val t = s.telecom
        // fall back to our own stack when the system call can't take the route
        if (t == null || !t.route(r)) audio.setRoute(r)
    }

    // ------------------------------------------------------------------
    // user actions
    // ------------------------------------------------------------------

    fun startOutgoing(peer: ByteArray, video: Boolean) {
        // Returns with no feedback while any call exists here or elsewhere in the app. The name
        // stays empty until the contact lookup finishes.
        if (session != null || otherCallActive()) return
        val s = Session(newCallId(), peer, video, outgoing = true)
        session = s
        _state.value = CallUi(s.callId, peer, "", null, video, outgoing = true, phase = CallPhase.Calling,
            cameraOn = video, remoteVideo = video)
        scope.launch {
            val contact = runCatching { client.contact(peer) }.getOrNull()
            val name = contact?.let { title(it) } ?: "Unknown"
            // update ignores a session that has already ended; the check after it stops the rest
            // of the setup.
            update(s) { it.copy(name = name, photo = contact?.avatarPath) }
            if (session !== s) return@launch
            addToTelecom(s, name, incoming = false)
            try {
                // Order matters: service and audio come up, then the peer and media, then the
                // offer. The offer is sent before signalReady lets candidates through, and
                // ringback starts only after the offer is on the wire.
                CallService.start(context, video)
                startAudio(s, video)
                val pc = createPeer(s, forceRelay = prefs.alwaysRelayCalls.value)
                // createPeer stored the connection on s, so release disposes of it when the call
                // ended while the connection was being made.
                if (session !== s) { release(s); return@launch }
                addLocalMedia(s, pc)
                val offer = pc.createOfferAwait()
                pc.setLocal(offer)
                if (session !== s) return@launch // cancelled while building
                // the call id in the payload lets crossed offers resolve by numeric order on both sides
                send(peer, encodeCallOffer(s.callId, video, offer.description))
                s.signalReady = true
                flushCandidates(s)
                audio.startRingback()
                // Kept in s.timeout so an answer, a connection or end cancels it.
                s.timeout = scope.launch { startOutgoingTimeout(s) }
            } catch (e: Exception) {
                Log.w(TAG, "outgoing call failed", e)
                // Any failure while setting up ends the call as failed and sends a normal hangup.
                end(s, "Call failed", HangupReason.NORMAL, CallOutcome.FAILED)
            }
        }
    }

    fun accept() = accept(fromSystem = false)

    private fun accept(fromSystem: Boolean) {
        val s = session ?: return
        // Only an incoming call that is still ringing can be accepted; repeated taps fall through
        // here.
        if (s.outgoing || phase(s) != CallPhase.Incoming) return
        s.timeout?.cancel()
        audio.stopRinging()
        CallNotifications.cancelIncoming(context)
        // answering from the system UI starts with the camera off
        val cameraOn = s.video && !fromSystem
        update(s) { it.copy(phase = CallPhase.Connecting, cameraOn = cameraOn) }
        // The system call is told only when the answer came from the app, since a system answer is
        // already known to it.
        if (!fromSystem) s.telecom?.answered(s.video)
        scope.launch {
            try {
                CallService.start(context, cameraOn)
                startAudio(s, s.video)
                // privacy: never let a stranger's device learn our address
                val forceRelay = prefs.alwaysRelayCalls.value || s.stranger
                val pc = createPeer(s, forceRelay = forceRelay)
                if (session !== s) { release(s); return@launch }
                addLocalMedia(s, pc, camera = cameraOn)
                val offer = SessionDescription(SessionDescription.Type.OFFER, s.remoteOffer ?: "")
                pc.setRemote(offer)
                // From here on, incoming candidates are added directly, and the ones buffered
                // while ringing are drained now.
                s.remoteDescSet = true
                drainRemoteCandidates(s)
                val answer = pc.createAnswerAwait()
                pc.setLocal(answer)
                if (session !== s) return@launch
                // Marked answered before the send, so camera changes made from now on go through
                // renegotiation.
                s.answered = true
                send(s.peer, encodeCallAnswer(s.callId, answer.description))
                // Set after the answer is sent, so candidates held so far follow the answer.
                s.signalReady = true
                flushCandidates(s)
            } catch (e: Exception) {
                Log.w(TAG, "answering failed", e)
                end(s, "Call failed", HangupReason.NORMAL, CallOutcome.FAILED)
            }
        }
    }

    /**
     * Sends a DECLINED hangup; does nothing for outgoing calls or calls past ringing.
     */
    fun decline() {
        val s = session ?: return
        if (!s.outgoing && phase(s) == CallPhase.Incoming) {
            end(s, "Declined", HangupReason.DECLINED, CallOutcome.DECLINED)
        }
    }

    fun hangup() {
        val s = session ?: return
        if (!s.outgoing && phase(s) == CallPhase.Incoming) {
            decline()
            return
        }
        // end turns these into ANSWERED once the call has connected. Otherwise an outgoing call is
        // recorded as cancelled, and an incoming one that never connected as failed.
        end(s, "Call ended", HangupReason.NORMAL, if (s.outgoing) CallOutcome.CANCELLED else CallOutcome.FAILED)
    }

    fun toggleMute() {
        val s = session ?: return
        // The new value is the opposite of the UI's muted flag. Before local media exists there is
        // no track, and only the UI flag changes.
        val muted = !(_state.value?.muted ?: false)
        s.audioTrack?.setEnabled(!muted)
        update(s) { it.copy(muted = muted) }
        CallService.update(context)
    }

    /** The user picked a route; stop following the defaults. */
    fun selectRoute(route: AudioRoute) {
        val s = session ?: return
        // Any manual pick ends the automatic default routing for this session.
        s.userRoute = true
        routeTo(s, route)
    }

    /** Switch to the speaker toggle's target route. */
    fun toggleSpeaker() {
        val ui = _state.value ?: return
        // When toggleSpeakerTarget returns null, nothing changes.
        toggleSpeakerTarget(ui.routes, ui.route)?.let { selectRoute(it) }
    }

    fun toggleCamera() = setCamera(!(_state.value?.cameraOn ?: false))

    fun setCamera(on: Boolean) {
        val s = session ?: return
        // Does nothing until a peer connection exists, and after release has cleared it.
        val pc = s.pc ?: return
        if (on == s.cameraOn) return
        // reacting here would restart the capturer and resurrect a torn-down camera
        if (_state.value?.phase == CallPhase.Ended) return
        if (on) {
            val ok = try {
                // The first time, the camera is created; later the existing capturer is restarted
                // and the kept track is enabled again.
                if (s.videoTrack == null) startCamera(s) else {
                    s.capturer?.startCapture(CAPTURE_W, CAPTURE_H, CAPTURE_FPS)
                    s.videoTrack?.setEnabled(true)
                    true
                }
            } catch (e: Throwable) {
                Log.w(TAG, "camera failed", e)
                false
            }
            if (!ok) {
                // permission denied or no camera: say so instead of silently looking off
                notice(s, "Camera not available")
                return
            }
            // Published again because turning the camera off in unanswered clears the local video.
            _localVideo.value = s.videoTrack
            // the call service was started without the camera
            if (!s.serviceCamera) {
                s.serviceCamera = true
                CallService.start(context, true)
            }
        } else {
            // Off disables the track and stops capture but keeps both objects, so turning the
            // camera on again reuses them.
            s.videoTrack?.setEnabled(false)
            runCatching { s.capturer?.stopCapture() }
        }
        s.cameraOn = on
        if (on) s.usedVideo = true
        update(s) { it.copy(cameraOn = on) }
        CallService.update(context)
        // once answered, the peer learns of the change by renegotiation
        if (s.answered) renegotiate(s, pc)
    }

    /**
     * Only a camera capturer can switch. The result arrives on a camera thread, and switch errors
     * are ignored.
     */
    fun flipCamera() {
        val s = session ?: return
        (s.capturer as? CameraVideoCapturer)
            ?.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
                override fun onCameraSwitchDone(isFront: Boolean) {
                    scope.launch {
                        // Stored on the session in any case, but published only while the call is
                        // still current.
                        s.frontCamera = isFront
                        if (session === s) _frontCamera.value = isFront
                    }
                }
                override fun onCameraSwitchError(err: String?) {}
            })
    }

    /** The call's character may just have changed: re-cap the default route and the proximity. */
    private fun videoChanged(s: Session) {
        // Triggered by update when the derived video flag flips.
        applyDefaultRoute(s)
        applyProximity(s)
    }

    /**
     * A newer notice replaces the older one's timer, and the clearing step removes the text only
     * if it is still the one shown.
     */
    private fun notice(s: Session, text: String) {
        update(s) { it.copy(notice = text) }
        s.noticeJob?.cancel()
        s.noticeJob = scope.launch {
            delay(NOTICE_SHOWN_MS)
            update(s) { if (it.notice == text) it.copy(notice = null) else it }
        }
    }

    // ------------------------------------------------------------------
    // renegotiation (adding/dropping video after connect)
    // ------------------------------------------------------------------

    private fun renegotiate(s: Session, pc: PeerConnection) {
        // Launched so callers don't wait. The negotiating flag stays set until the round is
        // answered, rolled back, or fails.
        scope.launch {
            if (s.negotiating) {
                s.negotiatePending = true // go again once the round in flight is answered
                return@launch
            }
            s.negotiating = true
            try {
                // The direction is set before the offer is created so that the offer reflects the
                // current cameraOn.
                applyVideoDirection(s, pc)
                val offer = pc.createOfferAwait()
                pc.setLocal(offer)
                if (session !== s) return@launch
                send(s.peer, encodeCallRenegotiate(s.callId, false, s.cameraOn, offer.description))
                // an offer the peer never answers is rolled back
                s.renegotiateTimeout = scope.launch {
                    delay(RENEGOTIATE_TIMEOUT_MS)
                    // Rolled back only if the connection still waits for an answer to this offer
                    // after RENEGOTIATE_TIMEOUT_MS (10 s).
                    if (session === s && pc.signalingState() == PeerConnection.SignalingState.HAVE_LOCAL_OFFER) {
                        unanswered(s, pc)
                    }
                }
            } catch (e: Throwable) {
                Log.w(TAG, "renegotiation offer failed", e)
                // Clearing the flag lets the next camera change start a fresh round.
                s.negotiating = false
            }
        }
    }

    /** The peer never answered our offer: roll it back, and undo a camera turned on in an audio call
     *  with a peer that has never renegotiated, saying why. */
    internal suspend fun unanswered(s: Session, pc: PeerConnection) {
        // Example: in an audio-only call with a peer that never renegotiated, turning our camera
        // on and getting no answer for 10 s turns the camera off again and shows the notice. A
        // call that started as video is only rolled back.
        rollback(s, pc)
        if (s.peerRenegotiates || s.video || !s.cameraOn) return
        s.videoTrack?.setEnabled(false)
        runCatching { s.capturer?.stopCapture() }
        s.cameraOn = false
        _localVideo.value = null
        update(s) { it.copy(cameraOn = false) }
        val name = _state.value?.name.orEmpty().ifBlank { "The other person" }
        notice(s, "$name needs to update Q Chat to switch to video")
        // Puts the video transceiver back to receive-only; errors are ignored.
        runCatching { applyVideoDirection(s, pc) }
    }

    /** Undo an offer that will never be answered; the connection on [pc] keeps carrying media. */
    internal suspend fun rollback(s: Session, pc: PeerConnection) {
        // Cancels the timer and clears the in-flight flag even when there is nothing left to roll
        // back.
        s.renegotiateTimeout?.cancel()
        s.negotiating = false
        if (pc.signalingState() != PeerConnection.SignalingState.HAVE_LOCAL_OFFER) return
        runCatching { pc.setLocal(SessionDescription(SessionDescription.Type.ROLLBACK, "")) }
    }

    /** The peer sent a new offer. */
    private fun onReoffer(s: Session, re: CallSignal.Renegotiate) {
        val pc = s.pc ?: return
        // The peer's new offer is handled by ReofferHandler on the scope.
        scope.launch { ReofferHandler(s, this@CallManager, pc, re)() }
    }

    private fun onReanswer(s: Session, re: CallSignal.Renegotiate) {
        val pc = s.pc ?: return
        // The peer's answer to our renegotiation is handled by reanswerTask on the scope.
        scope.launch { reanswerTask(s, this@CallManager, pc, re) }
    }

    /** The peer's video started or stopped. */
    internal fun remoteVideo(s: Session, on: Boolean) {
        val before = _state.value ?: return
        // Repeated reports of the same state change nothing and show no notice.
        if (before.remoteVideo == on) return
        s.remoteVideoOn = on
        if (on) s.usedVideo = true
        update(s) { it.copy(remoteVideo = on) }
        CallService.update(context)
        // tell the user when the peer's camera comes on while ours is off
        if (on && !before.cameraOn) {
            notice(s, "${before.name.ifBlank { "They" }} turned on their camera")
        }
        applyProximity(s) // the call's character changed: the screen follows it
    }

    /** Send video only while our camera is on; always receive. */
    internal fun applyVideoDirection(s: Session, pc: PeerConnection) {
        // Uses the first video transceiver that has not been stopped. With none, a track is added
        // only when the camera is on; adding it is what creates the transceiver.
        val t = pc.transceivers.firstOrNull {
            it.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO && !it.isStopped
        } ?: run {
            // no video transceiver yet: add our track if the camera is on
            val videoTrack = s.videoTrack
            if (s.cameraOn && videoTrack != null) pc.addTrack(videoTrack, listOf("q"))
            return
        }
        if (s.cameraOn) {
            // A transceiver created by the peer's offer has no sender track yet, so ours is
            // attached before the direction is set to send.
            s.videoTrack?.let { if (t.sender.track() == null) t.sender.setTrack(it, false) }
            t.direction = RtpTransceiver.RtpTransceiverDirection.SEND_RECV
        } else {
            // Receive-only keeps the peer's video flowing while ours is off.
            t.direction = RtpTransceiver.RtpTransceiverDirection.RECV_ONLY
        }
    }

    // ------------------------------------------------------------------
    // peer connection
    // ------------------------------------------------------------------

    private var factory: PeerConnectionFactory? = null

    /**
     * Built on first use and cached, so PeerConnectionFactory.initialize runs only once. The audio
     * module asks for hardware echo cancelling and noise suppression, and both codec factories
     * share eglBase.
     */
    private fun factory(): PeerConnectionFactory {
        factory?.let { return it }
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context.applicationContext).createInitializationOptions(),
        )
        val adm = JavaAudioDeviceModule.builder(context.applicationContext)
            .setUseHardwareAcousticEchoCanceler(true)
            .setUseHardwareNoiseSuppressor(true)
            .createAudioDeviceModule()
        return PeerConnectionFactory.builder()
            .setAudioDeviceModule(adm)
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglBase.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase.eglBaseContext))
            .createPeerConnectionFactory()
            .also { factory = it }
    }

    /**
     * TURN credentials are fetched again for every connection.
     */
    private suspend fun createPeer(s: Session, forceRelay: Boolean): PeerConnection {
        val creds = client.turnCredentials()
        val servers = listOf(
            PeerConnection.IceServer.builder(creds.urls)
                .setUsername(creds.username)
                .setPassword(creds.credential)
                .createIceServer(),
        )
        val config = PeerConnection.RTCConfiguration(servers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            // RELAY gathers only relay candidates, so the peer never sees our own network
            // addresses.
            iceTransportsType = if (forceRelay) PeerConnection.IceTransportsType.RELAY
            else PeerConnection.IceTransportsType.ALL
            bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
            rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
            // Continual gathering keeps producing candidates after network changes, and they reach
            // the peer through the Observer batching.
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        }
        // A null connection throws here, and the caller's catch ends the call as failed.
        val pc = factory().createPeerConnection(config, Observer(s)) ?: error("no peer connection")
        // Stored before returning so release can dispose of it even if the caller gives up right
        // after.
        s.pc = pc
        return pc
    }

    /**
     * Audio and video tracks share the stream id "q". camera defaults to whether the call was
     * requested as video.
     */
    private fun addLocalMedia(s: Session, pc: PeerConnection, camera: Boolean = s.video) {
        val f = factory()
        val audioConstraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("googEchoCancellation", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("googNoiseSuppression", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("googAutoGainControl", "true"))
        }
        val source = f.createAudioSource(audioConstraints)
        val track = f.createAudioTrack("audio0", source)
        s.audioSource = source
        s.audioTrack = track
        pc.addTrack(track, listOf("q"))
        if (camera) {
            // s.cameraOn only becomes true when the camera really started.
            if (startCamera(s)) {
                s.cameraOn = true
                pc.addTrack(s.videoTrack!!, listOf("q"))
            } else {
                // no permission / no camera: continue audio-only but keep the UI honest
                update(s) { it.copy(cameraOn = false) }
            }
        }
    }

    private fun startCamera(s: Session): Boolean {
        val f = factory()
        // Any failure to create the capturer, including having no camera, returns false with
        // nothing allocated.
        val capturer = runCatching { createCamera() }.getOrNull() ?: return false
        val helper = SurfaceTextureHelper.create("qchat-camera", eglBase.eglBaseContext)
        val source = f.createVideoSource(false)
        capturer.initialize(helper, context.applicationContext, source.capturerObserver)
        try {
            capturer.startCapture(CAPTURE_W, CAPTURE_H, CAPTURE_FPS)
        } catch (e: Throwable) {
            // A camera that fails to start has its capturer, source and helper disposed, and
            // nothing is stored on the session.
            runCatching { capturer.dispose(); source.dispose(); helper.dispose() }
            return false
        }
        val track = f.createVideoTrack("video0", source)
        s.capturer = capturer
        s.textureHelper = helper
        s.videoSource = source
        s.videoTrack = track
        // Reset to true because createCamera prefers the front camera.
        _frontCamera.value = true
        _localVideo.value = track
        return true
    }

    private fun createCamera(): VideoCapturer? {
        val enum = Camera2Enumerator(context)
        val names = enum.deviceNames
        // Takes the first front-facing camera, else the first camera of any kind; with no cameras
        // at all it returns null.
        val front = names.firstOrNull { enum.isFrontFacing(it) } ?: names.firstOrNull() ?: return null
        return enum.createCapturer(front, null)
    }

    /**
     * May run again after a reconnect: connectedAt, sas and the stats loop are kept from the first
     * time.
     */
    internal fun onConnected(s: Session) {
        s.timeout?.cancel()
        // an incoming video call answered without the camera tells the peer once
        if (!s.outgoing && s.video && !s.cameraOn && !s.toldCameraOff) {
            s.toldCameraOff = true
            s.pc?.let { renegotiate(s, it) }
        }
        audio.stopRingback()
        // The verification code is derived from both SDPs. It stays null if either is missing or
        // the derivation throws.
        val sas = runCatching {
            val local = s.pc?.localDescription?.description
            val remote = s.pc?.remoteDescription?.description
            if (local != null && remote != null) callVerificationCode(local, remote) else null
        }.getOrNull()
        val first = _state.value?.connectedAt == null
        update(s) { it.copy(phase = CallPhase.Connected, connectedAt = it.connectedAt ?: System.currentTimeMillis(), sas = it.sas ?: sas) }
        // The default route is applied only on the first connection, so a reconnect doesn't
        // override the route in use.
        if (first) applyDefaultRoute(s)
        CallService.update(context)
        // Polls every STATS_INTERVAL_MS (3 s) while this call is current; a null result leaves the
        // relayed flag unchanged.
        if (s.statsJob?.isActive != true) s.statsJob = scope.launch {
            while (isActive && session === s) {
                val relayed = s.pc?.let { relayedPair(it) }
                if (relayed != null) update(s) { it.copy(relayed = relayed) }
                delay(STATS_INTERVAL_MS)
            }
        }
    }

    /** Whether the selected candidate pair goes through a relay; null when the stats don't say. */
    private suspend fun relayedPair(pc: PeerConnection): Boolean? = suspendCancellableCoroutine { cont ->
        pc.getStats(RTCStatsCollectorCallback { report ->
            val stats = report.statsMap
            // The selected pair is the first one that both succeeded and was nominated; with none,
            // the result is null.
            val pair = stats.values.firstOrNull {
                it.type == "candidate-pair" && it.members["state"] == "succeeded" && it.members["nominated"] == true
            }
            val local = (pair?.members?.get("localCandidateId") as? String)?.let { stats[it] }
            // Relayed means the pair's local candidate has candidateType "relay".
            cont.resume(local?.let { it.members["candidateType"] == "relay" })
        })
    }

    // ------------------------------------------------------------------
    // candidate batching
    // ------------------------------------------------------------------

    internal suspend fun flushCandidates(s: Session) {
        // Does nothing until our offer or answer has gone out, or after the call ended.
        if (!s.signalReady || session !== s) return
        while (s.localCandidates.isNotEmpty()) {
            // Sends batches of at most MAX_CANDIDATES. Example: 45 queued → 20, 20, 5. Each batch
            // is removed before sending, so a failed send loses it and only logs.
            val batch = s.localCandidates.take(MAX_CANDIDATES)
            s.localCandidates.subList(0, batch.size).clear()
            try {
                send(s.peer, encodeIceCandidates(s.callId, batch))
            } catch (e: Throwable) {
                Log.w(TAG, "sending candidates failed", e)
            }
        }
    }

    private fun drainRemoteCandidates(s: Session) {
        val pc = s.pc ?: return
        for (c in s.remoteCandidates) {
            // Strips the "a=" prefix. Blank lines and end-of-candidates markers are skipped.
            val sdp = c.removePrefix("a=").trim()
            if (sdp.isEmpty() || sdp.startsWith("end-of-candidates")) continue
            // Every candidate uses mid "0" and index 0, which relies on the max-bundle policy from
            // createPeer putting all media on one transport.
            pc.addIceCandidate(IceCandidate("0", 0, sdp))
        }
        // Cleared after draining so no candidate is added twice.
        s.remoteCandidates.clear()
    }

    // ------------------------------------------------------------------
    // teardown
    // ------------------------------------------------------------------

    private val _showIncoming = MutableSharedFlow<Unit>(extraBufferCapacity = 4)
    /** Fired when a call rings while the app is in the foreground; the activity opens the call. */
    val showIncoming: SharedFlow<Unit> = _showIncoming

    /**
     * Has spare buffer, so tryEmit in recordHistory doesn't drop an event when a collector is
     * slow, up to four pending.
     */
    private val _historyChanged = MutableSharedFlow<Unit>(extraBufferCapacity = 4)
    /** Fired when a call lands in history. */
    val historyChanged: SharedFlow<Unit> = _historyChanged

    internal fun end(
        s: Session, reason: String?, hangup: HangupReason?,
        outcome: CallOutcome, record: Boolean = true, byThem: Boolean = false,
    ) {
        // Runs once per session: clearing session first also makes every pending continuation stop
        // at its identity check.
        if (session !== s) return
        session = null
        val ui = _state.value
        s.timeout?.cancel()
        s.flushJob?.cancel()
        s.statsJob?.cancel()
        s.renegotiateTimeout?.cancel()
        s.noticeJob?.cancel()
        val connected = ui?.connectedAt != null
        // The system call gets an ANSWERED cause whenever the call connected, whatever outcome was
        // passed in.
        s.telecom?.disconnect(
            TelecomCalls.cause(if (connected) CallOutcome.ANSWERED else outcome, s.outgoing, byThem),
        )
        s.telecom = null
        audio.stopRinging()
        audio.stopRingback()
        CallNotifications.cancelIncoming(context)
        if (hangup != null) {
            // The hangup is sent in its own coroutine, so end doesn't wait; encoding or send
            // failures are ignored.
            val bytes = runCatching { encodeCallHangup(s.callId, hangup) }.getOrNull()
            if (bytes != null) scope.launch {
                runCatching { client.sendCall(s.peer, bytes) }
            }
        }
        // duration counts from the moment the call connected
        val durationSecs = ui?.connectedAt?.let { ((System.currentTimeMillis() - it) / 1000).toUInt() } ?: 0u
        if (record) {
            val finalOutcome = if (connected) CallOutcome.ANSWERED else outcome
            recordHistory(s.peer, s.callId, s.usedVideo, s.outgoing, s.startedAt, durationSecs, finalOutcome)
            // The missed-call notification is shown only while the app is in the background.
            if (finalOutcome == CallOutcome.MISSED && !Foreground.visible) {
                ui?.let { CallNotifications.showMissed(context, it) }
            }
        }
        _localVideo.value = null
        _remoteVideo.value = null
        // Local and remote video are cleared before release, so renderers stop showing tracks that
        // are being disposed.
        release(s)
        audio.stop()
        CallService.stop(context)
        if (reason == null) {
            // no end screen: clear the call right away
            _state.value = null
        } else {
            // Ended screen with the reason; mute and notice are reset so they don't linger.
            _state.value = ui?.copy(phase = CallPhase.Ended, endReason = reason, muted = false, notice = null)
            scope.launch {
                delay(ENDED_SHOWN_MS)
                // Cleared only if the state still shows this call's end screen, so a call started
                // within the 1.5 s is not wiped.
                if (_state.value?.callId == s.callId && _state.value?.phase == CallPhase.Ended) _state.value = null
            }
        }
    }

    /**
     * Capture stops before anything is disposed. Each step is isolated, so one failure doesn't
     * skip the rest.
     */
    private fun release(s: Session) {
        runCatching { s.capturer?.stopCapture() }
        runCatching { s.pc?.dispose() }
        runCatching { s.capturer?.dispose() }
        runCatching { s.videoSource?.dispose() }
        runCatching { s.audioSource?.dispose() }
        runCatching { s.textureHelper?.dispose() }
        s.pc = null
    }

    /**
     * Entry id 0 and the missed flag comes from the outcome. A failing write is swallowed, yet
     * historyChanged still fires.
     */
    private fun recordHistory(
        peer: ByteArray, callId: ULong, video: Boolean, outgoing: Boolean,
        startedAt: Long, durationSecs: UInt, outcome: CallOutcome,
    ) {
        runCatching {
            client.recordCall(
                CallLogEntry(
                    0L, peer, callId, video, outgoing, startedAt.toULong(),
                    durationSecs, outcome == CallOutcome.MISSED, outcome,
                ),
            )
        }
        _historyChanged.tryEmit(Unit)
    }

    /**
     * Errors propagate; callers that must continue wrap it in runCatching or try.
     */
    internal suspend fun send(peer: ByteArray, message: ByteArray) {
        client.sendCall(peer, message)
    }

    /**
     * Null when no call is shown or the shown state belongs to another call id.
     */
    internal fun phase(s: Session) = _state.value?.takeIf { it.callId == s.callId }?.phase

    /**
     * Ignores stale sessions and state that belongs to another call id.
     */
    internal fun update(s: Session, f: (CallUi) -> CallUi) {
        val cur = _state.value ?: return
        if (session !== s || cur.callId != s.callId) return
        val next = f(cur)
        // derived, not toggled: the peer turning their camera on while ours is off must still count
        val updated = next.copy(video = next.cameraOn || next.remoteVideo)
        _state.value = updated
        // the call's character changed: re-cap the route and move the proximity screen with it
        if (updated.video != cur.video) videoChanged(s)
    }

    /**
     * Draws random 64-bit values until one is non-zero, so a call id is never 0.
     */
    private fun newCallId(): ULong {
        val r = SecureRandom()
        var id = 0uL
        while (id == 0uL) id = r.nextLong().toULong()
        return id
    }

    /**
     * One observer per session; every callback that changes state first launches onto the scope.
     */
    internal inner class Observer(val s: Session) : PeerConnection.Observer {
        override fun onIceCandidate(c: IceCandidate) {
            scope.launch {
                // s is the session this observer was built for, not whatever is current now.
                if (session !== s) return@launch // a candidate of an ended call
                s.localCandidates.add("a=" + c.sdp)
                // Candidates arriving within CANDIDATE_BATCH_MS (250 ms) share one send. If
                // signalReady is still false, they stay queued until the offer or answer path
                // calls flushCandidates.
                if (s.flushJob?.isActive != true) {
                    s.flushJob = scope.launch {
                        delay(CANDIDATE_BATCH_MS)
                        flushCandidates(s)
                    }
                }
            }
        }

        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
            // Connection state changes are handled on the scope by connectionChangeTask.
            scope.launch { connectionChangeTask(this@CallManager, this@Observer, newState) }
        }

        override fun onTrack(transceiver: RtpTransceiver) {
            // The track is read on the callback thread; only video tracks are published.
            val track = transceiver.receiver.track()
            if (track is VideoTrack) scope.launch {
                if (session === s) {
                    _remoteVideo.value = track
                    remoteVideo(s, true)
                }
            }
        }

        override fun onSignalingChange(newState: PeerConnection.SignalingState) {}
        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {}
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) {}
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
        override fun onAddStream(stream: MediaStream?) {}
        override fun onRemoveStream(stream: MediaStream?) {}
        override fun onDataChannel(channel: DataChannel?) {}
        override fun onRenegotiationNeeded() {}
        override fun onAddTrack(
            receiver: RtpReceiver?, streams: Array<out MediaStream>?,
        ) {}
    }

    companion object {
        /**
         * Public so other code can use the same ring limit; the capture settings below give
         * 1280×720 at 30 fps.
         */
        const val RING_TIMEOUT_MS = 45_000L
        private const val TAG = "QCall"
        private const val CANDIDATE_BATCH_MS = 250L
        private const val MAX_CANDIDATES = 20
        private const val STATS_INTERVAL_MS = 3_000L
        private const val ENDED_SHOWN_MS = 1_500L
        private const val NOTICE_SHOWN_MS = 4_000L
        private const val RENEGOTIATE_TIMEOUT_MS = 10_000L
        private const val CAPTURE_W = 1280
        private const val CAPTURE_H = 720
        private const val CAPTURE_FPS = 30
    }
}
