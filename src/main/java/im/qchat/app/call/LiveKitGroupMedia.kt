/*
 * Runs group call media through a LiveKit SFU room. Published local audio and video tracks get
 * SFrame encryptors, and subscribed remote tracks get decryptors, all bound to the session's
 * GroupCallFrameCrypto. `connect` swaps in a new Session under the object lock, then on the main
 * scope closes the old session before starting the new room; `setKeys` and `disconnect` work on
 * that same lock-guarded session and lastKeys. Room events, the leaf poll and the controls all
 * feed one state flow through `update`. Checks of the form `session === s` drop work from a
 * replaced session.
 */
package im.qchat.app.call

import android.content.Context
import android.util.Log

import im.qchat.app.ui.settings.AppPrefs
import im.qchat.core.CallKeys
import im.qchat.core.GroupCallFrameCrypto
import im.qchat.core.GroupCallMedia
import im.qchat.core.MediaReport
import im.qchat.core.QClient
import im.qchat.core.SfuJoin

import io.livekit.android.AudioOptions
import io.livekit.android.ConnectOptions
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.audio.NoAudioHandler
import io.livekit.android.events.ParticipantEvent
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.participant.ConnectionQuality
import io.livekit.android.room.participant.VideoTrackPublishDefaults
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.RemoteVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack

import java.util.ArrayList
import java.util.HashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import livekit.org.webrtc.CryptoOptions
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.RTCStatsReport

/**
 * Group call media over LiveKit with SFrame frame encryption.
 *
 * One media session at a time; `connect` replaces the previous session. Every callback checks
 * session identity so a superseded session's events are ignored.
 */
class LiveKitGroupMedia(context: Context, private val client: QClient) : GroupCallMedia {
    /**
     * Holding the application context keeps this long-lived object from retaining an activity.
     */
    private val ctx = context.applicationContext
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others. Main.immediate
     * runs a launch inline when the caller is already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Route changes reported by CallAudio are copied into the published state.
     */
    private val audio = CallAudio(ctx).apply { onRoutesChanged = { refreshRoutes() } }

    /**
     * `startMuted` is read once, after the room connects. `telecomAudio` is passed to
     * `audio.start`, and `takeOverAudio` clears it.
     */
    var startMuted = false
    var telecomAudio = false

    /**
     * Readers such as the controls and callbacks access this without the lock, so it is volatile.
     * It is only written inside synchronized(this).
     */
    @Volatile private var session: Session? = null
    /**
     * Kept so that keys arriving before `connect` still reach the new session, as long as the call
     * ids match.
     */
    private var lastKeys: CallKeys? = null

    private val _state = MutableStateFlow<GroupMediaState?>(null)
    val state: StateFlow<GroupMediaState?> = _state

    /**
     * The Session is built outside the lock and swapped in under it. Teardown of the old session
     * then runs before `start` in the same coroutine.
     */
    override fun connect(join: SfuJoin) {
        val s = Session(join.callId, GroupCallFrameCrypto())
        val old = synchronized(this) {
            // Carry keys already known for this call into the new session.
            lastKeys?.let { k -> if (k.callId.contentEquals(join.callId)) s.crypto.setKeys(k) }
            val o = session; session = s; o
        }
        // The old session's `close` sees that `session` is already the new one, so it leaves the
        // audio session and state flow alone; `start` then replaces the state.
        scope.launch {
            old?.let { close(it) }
            start(s, join)
        }
    }

    override fun setKeys(keys: CallKeys) {
        synchronized(this) {
            lastKeys = keys
            // Keys for a different call are remembered in lastKeys but not applied to the current
            // session.
            session?.let { if (it.callId.contentEquals(keys.callId)) it.crypto.setKeys(keys) }
        }
    }

    /**
     * A callId that does not match the current session leaves the session running; only a matching
     * lastKeys is dropped.
     */
    override fun disconnect(callId: ByteArray) {
        val s = synchronized(this) {
            if (lastKeys?.callId?.contentEquals(callId) == true) lastKeys = null
            val cur = session
            if (cur != null && cur.callId.contentEquals(callId)) {
                session = null
                cur
            } else {
                null
            }
        } ?: return
        // Clear the keys now; track and room teardown runs asynchronously.
        s.crypto.clear()
        scope.launch { close(s) }
    }

    // --- Controls --------------------------------------------------------------------------

    fun setMicMuted(muted: Boolean) {
        // The session is captured once, so the launched work acts on it even if it is replaced in
        // the meantime.
        val s = session ?: return
        scope.launch {
            runCatching { s.room?.localParticipant?.setMicrophoneEnabled(!muted) }
            update { it.copy(micMuted = muted) }
        }
    }

    fun setCameraOn(on: Boolean) {
        val s = session ?: return
        scope.launch {
            // `ok` is false when the room is absent or the call throws. In either case cameraOn
            // ends up false, whatever was requested.
            val ok = runCatching { s.room?.localParticipant?.setCameraEnabled(on) }.getOrNull() != null
            update { it.copy(cameraOn = on && ok) }
        }
    }

    fun switchCamera() {
        val s = session ?: return
        // With no state yet, the camera is assumed to face front. The track switches to the
        // opposite side and the flag flips.
        val front = _state.value?.frontCamera ?: true
        localVideoTrack(s)?.switchCamera(
            position = if (front) CameraPosition.BACK else CameraPosition.FRONT,
        )
        update { it.copy(frontCamera = !front) }
    }

    fun selectRoute(route: AudioRoute) {
        audio.setRoute(route)
        refreshRoutes()
    }

    fun takeOverAudio(speaker: Boolean) {
        telecomAudio = false
        audio.takeOver(speaker)
        refreshRoutes()
    }

    /** Audio level per remote participant identity, 0 when unavailable; `"local"` holds the
     *  microphone level unless muted. Stats failures are swallowed. */
    suspend fun audioLevels(): Map<String, Float> {
        // Only the first remote audio track of each participant is sampled. Participants with no
        // identity or no audio track are left out of the map.
        val room = session?.room ?: return emptyMap()
        val out = HashMap<String, Float>()
        for (p in room.remoteParticipants.values) {
            val identity = p.identity?.value ?: continue
            val track = p.audioTrackPublications.map { it.second }
                .filterIsInstance<RemoteAudioTrack>().firstOrNull() ?: continue
            out[identity] = runCatching { level(track.getRTCStats(), "inbound-rtp") }.getOrNull() ?: 0f
        }
        // A null state counts as not-unmuted, so no local level is reported before the first state
        // exists.
        if (_state.value?.micMuted == false) {
            val t = room.localParticipant.audioTrackPublications.map { it.second }
                .filterIsInstance<LocalAudioTrack>().firstOrNull()
            if (t != null) out["local"] = runCatching { level(t.getRTCStats(), "media-source") }.getOrNull() ?: 0f
        }
        return out
    }

    /**
     * Picks the first stats entry of the given type whose kind is audio and that carries
     * audioLevel. It returns null if there is none or if the value is not a Number; callers turn
     * that into 0.
     */
    private fun level(r: RTCStatsReport?, type: String): Float? {
        val s = r?.statsMap?.values?.firstOrNull {
            it.type == type && it.members["kind"] == "audio" && it.members["audioLevel"] != null
        } ?: return null
        return (s.members["audioLevel"] as? Number)?.toFloat()
    }

    // --- Rendering -------------------------------------------------------------------------

    fun localVideo(): VideoTrack? = session?.let { localVideoTrack(it) }
    /**
     * Returns the first remote video track of the participant with this identity, or null if
     * either is missing.
     */
    fun videoTrack(identity: String): VideoTrack? =
        session?.room?.remoteParticipants?.values?.firstOrNull { it.identity?.value == identity }
            ?.videoTrackPublications?.map { it.second }
            ?.filterIsInstance<RemoteVideoTrack>()?.firstOrNull()
    fun room(): Room? = session?.room

    // --- Session establishment -------------------------------------------------------------

    private suspend fun start(s: Session, join: SfuJoin) {
        // DTX lets the encoder stop sending during silence. Simulcast with dynacast lets the SFU
        // forward and keep only the layers subscribers use.
        val room = LiveKit.create(
            ctx,
            RoomOptions(
                adaptiveStream = true,
                dynacast = true,
                audioTrackPublishDefaults = AudioTrackPublishDefaults(
                    dtx = true, red = false,
                ),
                videoTrackPublishDefaults = VideoTrackPublishDefaults(
                    simulcast = true,
                    videoCodec = "vp8",
                ),
            ),
            // Audio routing is handled by CallAudio, not by the SDK.
            LiveKitOverrides(
                audioOptions = AudioOptions(audioHandler = NoAudioHandler()),
            ),
        )
        s.room = room
        // Creating the state here also resets any state left by an earlier session. cameraOn
        // starts as the join request and is corrected once the camera actually starts.
        _state.value = GroupMediaState(callId = s.callId, cameraOn = join.video)

        // Subscribe to events before connecting so frame crypto is bound as tracks appear.
        s.jobs += scope.launch { room.events.events.collect { e -> onRoomEvent(s, e) } }
        s.jobs += scope.launch { room.localParticipant.events.events.collect { onLocalEvent(s, it) } }

        try {
            room.connect(join.url, join.token, connectOptions(join))
        } catch (e: Exception) {
            Log.w(TAG, "SFU connect failed: ${e.javaClass.simpleName}")
            // A failed connect is reported only if this session is still current.
            if (session === s) report(s, MediaReport.Disconnected)
            return
        }
        if (session !== s) return // replaced or torn down while connecting

        audio.start(telecomAudio, join.video)
        refreshRoutes()
        // `startMuted` is read only after connecting, so a change made while connecting still
        // takes effect.
        val muted = startMuted
        update { it.copy(connected = true, micMuted = muted) }
        report(s, MediaReport.Connected)
        if (!muted) {
            runCatching { room.localParticipant.setMicrophoneEnabled(true) }
        }
        if (join.video) {
            // A failed camera start does not end the call.
            val camOk = runCatching { room.localParticipant.setCameraEnabled(true) }.getOrNull() != null
            update { it.copy(cameraOn = camOk) }
        }
        // Leaf polling starts only after a successful connect while this session is still current.
        pollLeaves(s)
    }

    private fun connectOptions(join: SfuJoin): ConnectOptions {
        // ICE servers come only from the TURN entry in the join; without one the list is empty.
        val ice = join.turn?.let {
            listOf(
                PeerConnection.IceServer.builder(it.urls)
                    .setUsername(it.username)
                    .setPassword(it.credential)
                    .createIceServer()
            )
        } ?: emptyList()
        val rtc = PeerConnection.RTCConfiguration(ice).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            // The relay preference is read on every connect, so a change applies to the next call.
            iceTransportsType = if (AppPrefs.of(ctx).alwaysRelayCalls.value)
                PeerConnection.IceTransportsType.RELAY else PeerConnection.IceTransportsType.ALL
            // Refuse media frames that are not frame-encrypted.
            cryptoOptions = CryptoOptions.builder().setRequireFrameEncryption(true).createCryptoOptions()
        }
        return ConnectOptions(true, ice, rtc)
    }

    // --- Frame crypto binding --------------------------------------------------------------

    /**
     * Binds a frame encryptor to every local track as it is published, using the context of the
     * track's kind (audio/video, camera/screen share).
     */
    private fun onLocalEvent(s: Session, e: ParticipantEvent) {
        // Events from a replaced session, and anything other than a local publication, are
        // ignored.
        if (e !is ParticipantEvent.LocalTrackPublished || session !== s) return
        val pub = e.publication
        val track = pub.track ?: return
        // The kind is derived from whether the track is video and whether its source is a screen
        // share. Its context selects the encryption context passed to the encryptor.
        val kind = TrackKind.of(
            track is LocalVideoTrack,
            pub.source == Track.Source.SCREEN_SHARE,
        )
        val sender = when (track) {
            is LocalAudioTrack -> LiveKitTracks.sender(track)
            is LocalVideoTrack -> LiveKitTracks.sender(track)
            else -> null
        } ?: return
        val enc = SframeEncryptor(s.crypto, kind.context)
        sender.setFrameEncryptor(enc)
        // Encryptors are recorded so that `close` can release them.
        s.encryptors += enc
    }

    private fun onRoomEvent(s: Session, e: RoomEvent) {
        if (session !== s) return // a superseded session's straggler
        when (e) {
            is RoomEvent.TrackSubscribed -> {
                val receiver = when (val track = e.track) {
                    is RemoteAudioTrack -> LiveKitTracks.receiver(track)
                    is RemoteVideoTrack -> LiveKitTracks.receiver(track)
                    else -> null
                } ?: return
                val dec = SframeDecryptor(s.crypto)
                receiver.setFrameDecryptor(dec)
                // If the participant has no identity, the method returns here. The decryptor is
                // already attached by then, but it is not recorded and the participant list is not
                // refreshed.
                s.decryptors.getOrPut(e.participant.identity?.value ?: return) { ArrayList() } += dec
                refreshParticipants(s)
            }
            is RoomEvent.TrackUnsubscribed -> refreshParticipants(s)
            is RoomEvent.TrackMuted,
            is RoomEvent.TrackUnmuted -> refreshParticipants(s)
            is RoomEvent.Reconnecting ->
                update { it.copy(reconnecting = true) }
            is RoomEvent.Reconnected ->
                update { it.copy(reconnecting = false) }
            is RoomEvent.ConnectionQualityChanged ->
                if (e.participant === s.room?.localParticipant) update {
                    // Only the local participant's quality counts, and only POOR or LOST set
                    // poorConnection.
                    it.copy(poorConnection = e.quality == ConnectionQuality.POOR ||
                        e.quality == ConnectionQuality.LOST)
                }
            is RoomEvent.ParticipantConnected -> refreshParticipants(s)
            is RoomEvent.ParticipantDisconnected -> {
                val identity = e.participant.identity?.value ?: return
                // Decryptors are closed when their participant leaves. LeafGone is reported only
                // when the tracker returns a leaf for that identity.
                s.decryptors.remove(identity)?.forEach { it.close() }
                s.leaves.gone(identity)?.let { report(s, MediaReport.LeafGone(it)) }
                refreshParticipants(s)
            }
            // The room dropped without a local hangup.
            is RoomEvent.Disconnected ->
                if (!s.hangingUp) report(s, MediaReport.Disconnected)
            else -> Unit
        }
    }

    /** Once a second, reports each participant's newly observed key leaf from its decryptors. */
    private fun pollLeaves(s: Session) {
        // The loop ends when its job is cancelled by `close` or when this session is no longer
        // current.
        s.jobs += scope.launch {
            while (isActive && session === s) {
                var changed = false
                for ((identity, decs) in s.decryptors) {
                    // Uses the first decryptor of the participant that has seen a leaf;
                    // participants with none are skipped this round.
                    val leaf = decs.firstNotNullOfOrNull { it.lastLeaf() } ?: continue
                    // LeafActive is sent only when `observe` returns a value, and the participant
                    // list is rebuilt once after the scan.
                    s.leaves.observe(identity, leaf)?.let { report(s, MediaReport.LeafActive(it)); changed = true }
                }
                if (changed) refreshParticipants(s)
                delay(1000)
            }
        }
    }

    private fun refreshParticipants(s: Session) {
        val room = s.room ?: return
        // Participants without an identity are dropped. Audio and video count as on when a track
        // exists whose publication is not muted.
        val parts = room.remoteParticipants.values.mapNotNull { p ->
            val identity = p.identity?.value ?: return@mapNotNull null
            GroupParticipant(
                identity,
                s.leaves.leaf(identity),
                p.audioTrackPublications.any { (pub, tr) -> tr != null && !pub.muted },
                p.videoTrackPublications.any { (pub, tr) -> tr != null && !pub.muted },
            )
        }.sortedBy { it.leaf ?: UInt.MAX_VALUE } // key leaf ascending, participants without one last
        update { it.copy(participants = parts) }
    }

    /**
     * Like every `update`, this has no effect while no state exists.
     */
    private fun refreshRoutes(): Unit = update {
        it.copy(routes = audio.routes(), route = audio.currentRoute())
    }

    private fun localVideoTrack(s: Session): LocalVideoTrack? = s.room?.localParticipant
        ?.videoTrackPublications?.map { it.second }?.filterIsInstance<LocalVideoTrack>()?.firstOrNull()

    /**
     * Each report runs in its own coroutine, so the caller does not wait on the client.
     */
    private fun report(s: Session, r: MediaReport) {
        scope.launch {
            // Report failures are ignored.
            runCatching { client.groupCallMediaReport(s.callId, r) }
        }
    }

    /**
     * While the state is null this does nothing, so controls and events cannot create state. The
     * read and the write are separate steps, not an atomic update.
     */
    private fun update(f: (GroupMediaState) -> GroupMediaState) {
        _state.value = _state.value?.let(f)
    }

    /**
     * Jobs are cancelled first so that event collectors stop before the room is torn down. The
     * crypto is cleared before the encryptors and decryptors are closed, and closed last.
     */
    private fun close(s: Session) {
        s.hangingUp = true
        s.jobs.forEach { it.cancel() }
        s.room?.disconnect()
        s.room?.release()
        s.room = null
        s.crypto.clear()
        s.encryptors.forEach { it.close() }
        s.encryptors.clear()
        s.decryptors.values.flatten().forEach { it.close() }
        s.decryptors.clear()
        s.leaves.clear()
        s.crypto.close()
        // Only tear down the shared audio session / state if nobody has superseded us.
        if (session == null) {
            audio.stop()
            _state.value = null
        }
    }

    /** Per-call state: the room, its jobs, and the frame encryptors/decryptors bound to this call's crypto. */
    private class Session(val callId: ByteArray, val crypto: GroupCallFrameCrypto) {
        /**
         * Null until `start` creates the room, and null again after `close`.
         */
        var room: Room? = null
        /**
         * Event collectors and the leaf poll, all cancelled by `close`.
         */
        val jobs = ArrayList<Job>()
        val encryptors = ArrayList<SframeEncryptor>()
        /**
         * Decryptors keyed by participant identity; a participant can have one for each subscribed
         * track.
         */
        val decryptors = HashMap<String, MutableList<SframeDecryptor>>()
        val leaves = LeafTracker()
        /**
         * Set by `close` so that the room's Disconnected event is not reported as a drop.
         */
        var hangingUp = false
    }

    private companion object {
        /**
         * Log tag for connect failures.
         */
        const val TAG = "GroupCallMedia"
    }
}
