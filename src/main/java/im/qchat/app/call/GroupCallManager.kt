package im.qchat.app.call

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.telecom.DisconnectCause
import android.util.Log
import androidx.core.content.ContextCompat
import im.qchat.app.notify.Foreground
import im.qchat.app.ui.hex
import im.qchat.app.ui.title
import im.qchat.app.ui.unhex
import im.qchat.core.CallEndReason
import im.qchat.core.CallParticipant
import im.qchat.core.GroupCallEvent
import im.qchat.core.GroupCallInfo
import im.qchat.core.QClient
import im.qchat.core.QEvent
import im.qchat.core.RingStop
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Group calls.
 *
 * Owns the group-call UI state, drives the core's group-call operations
 * (`QClient.startGroupCall/joinGroupCall/leaveGroupCall`), the LiveKit [media],
 * the foreground service, the Telecom registration and the incoming-call UI.
 *
 * A group call is refused while a 1:1 call is in progress (see [start]/[join]),
 * and the 1:1 [CallManager] is told through its `otherCallActive` predicate
 * whenever a group call is live.
 */
class GroupCallManager(
    private val context: Context,
    private val client: QClient,
    private val media: LiveKitGroupMedia,
    /** The 1:1 call manager — consulted so the two kinds of call never overlap. */
    private val calls: CallManager,
) : GroupCallControls {
    /** App-scoped coroutine scope on the main thread. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** The Telecom registration for the current group call, if any. */
    internal var tc: TelecomCalls.TelecomCall? = null

    /** Ringtone for incoming group calls. */
    private val ringer = CallAudio(context)
    private val telecom = TelecomCalls(context, scope)

    /** The call screen's model (null ⇒ no group call). */
    internal val _state = MutableStateFlow<GroupCallUi?>(null)
    val state: StateFlow<GroupCallUi?> = _state

    /** The core's currently running group calls. */
    private val _running = MutableStateFlow<List<GroupCallInfo>>(emptyList())
    val running: StateFlow<List<GroupCallInfo>> = _running

    /** An incoming group call is ringing while the app is visible — the UI
     *  opens the ringing screen. */
    private val _showIncoming = MutableSharedFlow<Unit>(extraBufferCapacity = 4)
    val showIncoming: SharedFlow<Unit> = _showIncoming

    /** A group call on `groupId` was left or ended — the UI refreshes the
     *  group's call history. */
    private val _historyChanged = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val historyChanged: SharedFlow<String> = _historyChanged

    /** The latest participant annotation ([QClient.groupCallParticipants]). */
    private var participants: List<CallParticipant> = emptyList()

    /** accountHex → (display name, avatar path) for the tiles + toasts. */
    private var members: Map<String, Pair<String, String?>> = emptyMap()

    /** First-seen join order (participant identity → sequence). */
    private val joinOrder = HashMap<String, Int>()

    /** The participants-changed toast throttle. */
    private val throttle = NoticeThrottle()

    /** Remote-name snapshot of the visible tile set — participant-list deltas
     *  are derived by diffing consecutive snapshots. */
    private var lastNames: Map<String, String> = emptyMap()

    /** Levels poll job; null = not sampling. Remote and local speakers are
     *  tracked by separate detectors. */
    private var levelsJob: Job? = null
    private val speakers = SpeakerDetector()
    private val selfSpeaker = SpeakerDetector()

    private var myAccount: String? = null
    private var ringTimeout: Job? = null
    private var endJob: Job? = null
    private var leaveJob: Job? = null
    private var noticeJob: Job? = null

    /** Whether the foreground service was started with the camera type. */
    private var serviceCamera = false

    /** The audio route was already switched once for video in this call. */
    private var routedForVideo = false

    /** Suppress participants-changed toasts until this time (post-connect burst). */
    private var quietUntil = 0L

    init {
        // Evaluated on every check, so the 1:1 manager always sees the current live state.
        calls.otherCallActive = { _state.value?.live == true }
        scope.launch { media.state.collect { onMedia(it) } }
    }

    // ---- Event routing ------------------------------------------------------

    /** A client-emitted event; only group-call events are handled here. */
    fun onEvent(event: QEvent) {
        if (event !is QEvent.GroupCall) return
        // Counted before the launch, so [awaitSignals] also waits for events whose coroutine has
        // not started yet; the finally block keeps the count balanced if handling throws.
        inFlight.incrementAndGet() // [awaitSignals] drains this
        scope.launch {
            try {
                onGroupEvent(event.event)
            } finally {
                inFlight.decrementAndGet()
            }
        }
    }

    /** Group-call events handed over but not yet processed. */
    private val inFlight = AtomicInteger(0)

    /** Wait (at most [timeoutMs]) until every group-call event delivered
     *  before this call has been processed. */
    suspend fun awaitSignals(timeoutMs: Long) {
        // Polls every 20 ms and returns quietly on timeout, with events possibly still pending.
        withTimeoutOrNull(timeoutMs) { while (inFlight.get() > 0) delay(20) }
    }

    private fun mine(callId: ByteArray): Boolean =
        _state.value != null && _state.value?.callId == callId.hex()

    private suspend fun onGroupEvent(e: GroupCallEvent) {
        when (e) {
            is GroupCallEvent.Started -> {
                dispatch(GroupCallAction.Started(e.groupId.hex(), e.callId.hex()))
                refreshRunning()
            }
            is GroupCallEvent.Ringing -> onRinging(e)
            is GroupCallEvent.RingingStopped -> {
                // Ringing stopped for the call we ring for: silence it here.
                if (mine(e.callId)) {
                    if (_state.value?.phase == GroupPhase.Ringing) {
                        stopRinging()
                        // Close the system call entry unless this device answered.
                        if (e.why != RingStop.ANSWERED) {
                            val c = tc
                            if (c != null) {
                                c.disconnect(
                                    when (e.why) {
                                        RingStop.TIMEOUT ->
                                            DisconnectCause.MISSED
                                        RingStop.ANSWERED_ELSEWHERE ->
                                            DisconnectCause.ANSWERED_ELSEWHERE
                                        RingStop.DECLINED,
                                        RingStop.DECLINED_ELSEWHERE ->
                                            DisconnectCause.REJECTED
                                        else ->
                                            DisconnectCause.REMOTE
                                    },
                                )
                            }
                            // Dropped even when ANSWERED is excluded above. The ANSWERED case
                            // keeps the registration for the join that follows.
                            tc = null
                        }
                    }
                }
                // Dispatched for every call; the reducer decides whether it applies.
                dispatch(GroupCallAction.RingingStopped(e.callId.hex(), e.why))
                refreshRunning()
            }
            is GroupCallEvent.Updated -> {
                refreshRunning()
                if (mine(e.callId)) refreshParticipants()
            }
            is GroupCallEvent.Joined -> {
                dispatch(GroupCallAction.Joined(e.callId.hex()))
                if (mine(e.callId)) { refreshRunning(); refreshParticipants() }
            }
            is GroupCallEvent.Left -> {
                if (mine(e.callId)) {
                    // Only the current call is torn down, but history refreshes for any group's
                    // call.
                    dispatch(GroupCallAction.Left(e.callId.hex(), e.reason))
                    finish()
                }
                _historyChanged.tryEmit(e.groupId.hex())
                refreshRunning()
            }
            is GroupCallEvent.Ended -> {
                // A call that is no longer live here, such as one already ended locally, is not
                // torn down twice.
                if (mine(e.callId) && _state.value?.live == true) {
                    // The call ended while it was still ringing here.
                    if (_state.value?.phase == GroupPhase.Ringing) {
                        stopRinging()
                        tc?.disconnect(
                            DisconnectCause.MISSED,
                        )
                        tc = null
                    }
                    dispatch(GroupCallAction.CallEnded(e.callId.hex()))
                    finish()
                }
                _historyChanged.tryEmit(e.groupId.hex())
                refreshRunning()
            }
        }
    }

    private suspend fun onRinging(e: GroupCallEvent.Ringing) {
        refreshRunning()
        // Another call is live — the ring UI never opens.
        if (calls.state.value != null) return
        // A live group call also suppresses a second ring.
        if (_state.value?.live == true) return
        dispatch(GroupCallAction.Ringing(
            e.groupId.hex(), e.callId.hex(), e.video, e.caller.hex(),
        ))
        // The reducer may refuse the ring, for example when another call is already shown.
        // Continue only if this call is now the ringing one.
        if (_state.value?.phase != GroupPhase.Ringing || !mine(e.callId)) return

        loadGroup(e.groupId)
        val callerHex = e.caller.hex()
        val callerName = members[callerHex]?.first
            ?: runCatching { client.contact(e.caller)?.let { title(it) } }.getOrNull()
            ?: "Someone"
        update { it.copy(callerName = callerName) }

        // Register with Telecom for the native incoming-call UI; the ringer
        // and notification remain alongside it.
        addToTelecom(incoming = true)

        // The Telecom entry is added even when policy keeps the ringer silent.
        if (RingPolicy.shouldRing(context)) ringer.startRinging()
        // State may have been cleared while loadGroup or the contact lookup suspended.
        val ui = _state.value ?: return
        if (Foreground.visible) {
            _showIncoming.tryEmit(Unit)
        } else {
            GroupCallNotifications.showIncoming(context, ui)
        }
        // Local no-answer timeout.
        ringTimeout?.cancel()
        ringTimeout = scope.launch {
            delay(RingTimeouts.forPlatform().incomingMs)
            // Re-checked after the delay so a call that was answered, ended or replaced meanwhile
            // is not timed out.
            if (_state.value?.phase == GroupPhase.Ringing && mine(e.callId)) {
                stopRinging()
                tc?.disconnect(DisconnectCause.MISSED)
                tc = null
                dispatch(GroupCallAction.RingingStopped(e.callId.hex(), RingStop.TIMEOUT))
            }
        }
    }

    /** The app just went to the background: while a group call is ringing,
     *  show the incoming-call notification instead of the in-app screen. */
    fun onAppHidden() {
        val s = _state.value ?: return
        if (s.phase == GroupPhase.Ringing) {
            GroupCallNotifications.showIncoming(context, s)
        }
    }

    // ---- Actions --------------------------------------------------------------

    /** Open a group call as the host. Returns an error message when refused
     *  before any state is created (live call in the way). */
    fun start(groupId: ByteArray, video: Boolean, ring: Boolean): String? {
        // Refuse while a 1:1 call is in the way.
        calls.state.value?.let { return "Hang up your current call first" }
        _state.value?.let { cur ->
            if (cur.live) {
                // Starting the call that is already live on the same group is not an error and
                // starts nothing new.
                return if (cur.groupId == groupId.hex()) null
                else "Hang up your current call first"
            }
        }
        val id = groupId.hex()
        // The reducer creates the state first; update() does nothing while the state is null.
        dispatch(GroupCallAction.StartTapped(id, video))
        update {
            it.copy(
                cameraOn = video,
            )
        }

        scope.launch {
            loadGroup(groupId)
            capFromLicence()
            prepareMedia(video)
            addToTelecom(incoming = false)
            // Telecom routes the audio only while a registration exists and has not failed.
            media.telecomAudio = tc != null && tc?.failed != true
            try {
                val callId = client.startGroupCall(groupId, video, ring)
                dispatch(GroupCallAction.Started(id, callId.hex()))
                refreshRunning()
            } catch (e: Exception) {
                Log.w(TAG, "starting a group call failed: ${e.javaClass.simpleName}")
                dispatch(GroupCallAction.Failed("Couldn't start the call"))
                // A failed start still tears down the service and Telecom entry created above.
                finish()
            }
        }
        return null
    }

    /** Join the running group call `callId` on `groupId`. Returns an error
     *  message when refused. */
    fun join(groupId: ByteArray, callId: ByteArray, video: Boolean): String? =
        join(groupId, callId, video, fromSystem = false)

    private fun join(
        groupId: ByteArray,
        callId: ByteArray,
        video: Boolean,
        fromSystem: Boolean,
    ): String? {
        calls.state.value?.let { return "Hang up your current call first" }
        _state.value?.let { cur ->
            if (cur.live && cur.phase != GroupPhase.Ringing) {
                return if (cur.callId == callId.hex()) null
                else "Hang up your current call first"
            }
        }
        val cur = _state.value
        val answeringRing =
            cur != null && cur.phase == GroupPhase.Ringing && cur.callId == callId.hex()
        // A join answered from the system call UI starts with the camera off.
        val startVideo = video && !fromSystem
        if (answeringRing) {
            ringTimeout?.cancel()
            stopRinging()
            // When answered from the system UI, Telecom already knows; telling it again is only
            // needed for an in-app accept.
            if (!fromSystem) tc?.answered(video)
        }
        dispatch(GroupCallAction.JoinTapped(groupId.hex(), callId.hex(), video))
        update { it.copy(cameraOn = startVideo) }

        scope.launch {
            loadGroup(groupId)
            capFromLicence()
            // On a failed query refreshRunning returns the last known list, so `info` may be stale
            // or null.
            val info = refreshRunning().firstOrNull { it.callId.contentEquals(callId) }
            // A maxParticipants of 0 means no cap from the core; the licence cap stays.
            if (info != null && info.maxParticipants > 0u) {
                update { it.copy(cap = info.maxParticipants.toInt()) }
            }
            // Already in this call on another of my devices: join muted.
            val joinedElsewhere = info?.onOtherDevice ?: false
            update { it.copy(onOtherDevice = joinedElsewhere) }
            prepareMedia(startVideo, startMuted = joinedElsewhere)
            // A ring being answered already has its incoming registration from onRinging.
            if (tc == null) addToTelecom(incoming = false)
            media.telecomAudio = tc != null && tc?.failed != true
            try {
                client.joinGroupCall(groupId, callId)
            } catch (e: Exception) {
                Log.w(TAG, "joining a group call failed: ${e.javaClass.simpleName}")
                dispatch(GroupCallAction.Left(callId.hex(), CallEndReason.JOIN_FAILED))
                finish()
            }
        }
        return null
    }

    /** Accept the ringing group call. */
    fun accept() {
        val cur = _state.value ?: return
        if (cur.phase != GroupPhase.Ringing) return
        val callId = cur.callId ?: return
        join(cur.groupId.unhex(), callId.unhex(), cur.video)
    }

    /** Decline the ringing group call — this device only; the call continues. */
    fun decline() {
        val cur = _state.value ?: return
        if (cur.phase != GroupPhase.Ringing) return
        val callId = cur.callId ?: return
        ringTimeout?.cancel()
        stopRinging()
        tc?.disconnect(DisconnectCause.REJECTED)
        tc = null
        // Optimistic: the local ringing is dismissed at once.
        dispatch(GroupCallAction.RingingStopped(callId, RingStop.DECLINED))
        scope.launch {
            // Failure is ignored; the local ring was already dismissed above.
            runCatching { client.declineGroupCall(cur.groupId.unhex(), callId.unhex()) }
        }
    }

    /** Hang up (a ringing call is declined instead). */
    override fun leave() {
        val cur = _state.value ?: return
        if (cur.phase == GroupPhase.Ringing) {
            decline()
            return
        }
        if (!cur.live) return
        val callId = cur.callId
        // Without a call id there is nothing to leave on the core, so the call ends locally at
        // once.
        if (callId == null) {
            dispatch(GroupCallAction.Failed("Call ended"))
            finish()
            return
        }
        // Failures are ignored; the grace timer below ends the call regardless.
        scope.launch { runCatching { client.leaveGroupCall(callId.unhex()) } }
        // Grace timer: if no Left/Ended arrives in time, end the call locally.
        leaveJob?.cancel()
        leaveJob = scope.launch {
            delay(LEAVE_GRACE_MS)
            // Only the same call, still live, is ended; a call that already finished or was
            // replaced is left alone.
            if (_state.value?.callId == callId && _state.value?.live == true) {
                dispatch(GroupCallAction.Left(callId, CallEndReason.HANGUP))
                finish()
            }
        }
    }

    override fun toggleMute() {
        val cur = _state.value ?: return
        // The UI state is not touched here; micMuted follows when the media snapshot comes back
        // through onMedia.
        media.setMicMuted(!cur.micMuted)
    }

    override fun setCamera(on: Boolean) {
        if (_state.value?.live != true) return
        media.setCameraOn(on)
        // The service is restarted with the camera type at most once per call; prepareMedia resets
        // this flag per call.
        if (on && !serviceCamera) {           // first camera-on upgrades the service
            serviceCamera = true
            GroupCallService.start(context, true)
        }
        if (on) routeForVideoOnce()
    }

    /** Flip front ↔ back camera. */
    override fun flipCamera() {
        media.switchCamera()
    }

    /** Choose an audio output route: through Telecom while it holds the call,
     *  otherwise through the media router. */
    override fun selectRoute(route: AudioRoute) {
        val c = tc
        // A route Telecom rejects falls through to the media router.
        if (c != null && !c.failed && c.route(route)) return
        media.selectRoute(route)
    }

    /** The earpiece ↔ loudspeaker toggle. */
    override fun toggleSpeaker() {
        val cur = _state.value ?: return
        toggleSpeakerTarget(cur.routes, cur.route)?.let { selectRoute(it) }
    }

    /** Pin a grid tile; null or the already pinned tile unpins. */
    override fun pin(tileId: String?) {
        update { it.copy(pinned = if (it.pinned == tileId) null else tileId) }
    }

    fun refresh() {
        scope.launch { refreshRunning() }
    }

    // ---- Media + UI plumbing -------------------------------------------------

    private fun prepareMedia(video: Boolean, startMuted: Boolean = false) {
        media.startMuted = startMuted
        // Per-call flags are reset before each start or join.
        routedForVideo = false
        serviceCamera = video
        GroupCallService.start(context, camera = video)
    }

    /** Merge the media snapshot into the UI state, then rebuild the grid. */
    internal fun onMedia(m: GroupMediaState?) {
        val cur = _state.value ?: return
        // Snapshots for another call, or arriving after the call stopped being live, are ignored.
        if (m == null || cur.callId != m.callId.hex() || !cur.live) return

        // Fires once per connection. Later snapshots see phase InCall, not Joining.
        if (m.connected && cur.phase == GroupPhase.Joining) {
            dispatch(GroupCallAction.MediaConnected)
            val now = System.currentTimeMillis()
            // A connect time that is already set is kept.
            update { it.copy(connectedAt = it.connectedAt ?: now) }
            // Toasts stay quiet for SETTLE_MS after connect, so the peers already in the room are
            // not announced one by one.
            quietUntil = now + SETTLE_MS
            tc?.active()
            startLevels()
            GroupCallService.update(context)
        }
        if (m.reconnecting && cur.phase == GroupPhase.InCall) {
            dispatch(GroupCallAction.MediaReconnecting)
        } else if (!m.reconnecting && cur.phase == GroupPhase.Reconnecting) {
            dispatch(GroupCallAction.MediaReconnected)
        }

        // While Telecom holds the call, its route list and current route win.
        val telecomRoutes = tc?.let { !it.failed } ?: false
        update {
            it.copy(
                micMuted = m.micMuted,
                cameraOn = m.cameraOn,
                frontCamera = m.frontCamera,
                routes = if (telecomRoutes) it.routes else m.routes,
                route = if (telecomRoutes) it.route else m.route,
                poorConnection = m.poorConnection,
            )
        }

        // New identities → re-read the participant annotation (one query).
        val known = participants.map { it.leaf }.toSet()
        // Only a leaf missing from the annotation triggers a query; identities without a leaf
        // never do.
        if (m.participants.any { it.leaf != null && it.leaf !in known }) {
            scope.launch { refreshParticipants() }
        }
        rebuildTiles()
    }

    /** The joined-participant annotation; a failed query keeps the last set. */
    private suspend fun refreshParticipants() {
        val callId = _state.value?.callId ?: return
        val list = runCatching { client.groupCallParticipants(callId.unhex()) }
            .getOrNull() ?: return
        // The call may have ended or changed while the query suspended; a stale list is dropped.
        if (_state.value?.callId != callId) return // raced an end
        participants = list
        // Another of my own devices is in this call.
        val onOther = list.any { !it.me && !it.gone && it.account.hex() == myAccount }
        update { it.copy(onOtherDevice = onOther) }
        rebuildTiles()
    }

    /** Recompute the grid from media participants × annotation × join order ×
     *  pin × speaker state, then the participants-changed toast deltas. */
    private fun rebuildTiles() {
        val cur = _state.value ?: return
        val m = media.state.value?.takeIf { it.callId.hex() == cur.callId }
        val byLeaf = participants.associateBy { it.leaf }
        val remote = (m?.participants ?: emptyList()).map { p ->
            val part = p.leaf?.let { byLeaf[it] }
            val account = part?.account?.hex()
            val mem = account?.let { members[it] }
            val blocked = part?.blocked == true
            val isMine = account != null && account == myAccount
            CallTile(
                id = p.identity,
                name = when {
                    // With no annotation yet the name stays empty, which keeps the tile out of the
                    // participants-changed toasts.
                    part == null -> ""
                    isMine -> "You"
                    mem == null -> "Unknown"
                    else -> mem.first
                },
                photo = mem?.second,
                leaf = p.leaf,
                account = account,
                video = p.video && !blocked, // blocked drops its media flags
                audio = p.audio && !blocked,
                local = false,
                blocked = blocked,
                myOtherDevice = isMine,
                speaking = !blocked && speakers.speaking.contains(p.identity),
                lastSpokeMs = speakers.lastSpoke(p.identity),
                joinOrder = joinOrder.getOrPut(p.identity) { joinOrder.size },
            )
        }
        val me = myAccount?.let { members[it] }
        val local = CallTile(
            id = LOCAL_TILE,
            name = "You",
            photo = me?.second,
            account = myAccount,
            video = cur.cameraOn,
            audio = !cur.micMuted,
            local = true,
            speaking = !cur.micMuted && selfSpeaker.speaking.contains("local"),
            lastSpokeMs = selfSpeaker.lastSpoke("local"),
        )
        val tiles = remote + local

        // A pin on a tile that has left, or on the local tile, is dropped. Only remote ids
        // survive.
        val pinned = cur.pinned?.takeIf { id -> remote.any { it.id == id } }
        // The active speaker is only ever a present, unblocked remote tile.
        val active = speakers.active
            ?.takeIf { id -> remote.any { it.id == id && !it.blocked } }
        update { it.copy(tiles = tiles, activeSpeaker = active, pinned = pinned) }
        onTilesChanged(remote)
    }

    /** Participants-changed toast — named remote peers only (not my other
     *  devices, not blocked), after the post-connect settling window. */
    private fun onTilesChanged(remote: List<CallTile>) {
        val names = remote
            .filter { it.name.isNotEmpty() && !it.myOtherDevice && !it.blocked }
            .associate { it.id to it.name }
        // Unchanged names produce no toast and no state write.
        if (names == lastNames) return
        if (_state.value?.connected == true && System.currentTimeMillis() >= quietUntil) {
            throttle.offer(participantNotices(lastNames, names))
            pumpNotices()
        }
        // Updated even while toasts are suppressed, so the first delta after the settling window
        // compares against the peers already present, not against an empty set.
        lastNames = names
    }

    private fun pumpNotices() {
        val now = System.currentTimeMillis()
        // The throttle may hold the notice back; the levels loop calls this again while it is
        // pending.
        val copy = throttle.next(now) ?: return
        update { it.copy(notice = copy) }
        noticeJob?.cancel()
        noticeJob = scope.launch {
            delay(NOTICE_SHOWN_MS)
            // Clears only its own notice, never a newer one shown since.
            update { if (it.notice == copy) it.copy(notice = null) else it }
        }
    }

    /** Sample audio levels while connected and rebuild the grid when the
     *  speaking set or the active speaker changes. */
    private fun startLevels() {
        levelsJob?.cancel()
        speakers.reset()
        selfSpeaker.reset()
        levelsJob = scope.launch {
            // The loop stops on its own once the call is no longer connected.
            while (isActive && _state.value?.connected == true) {
                val levels = media.audioLevels()
                val now = System.currentTimeMillis()
                val before = Triple(speakers.speaking, speakers.active, selfSpeaker.speaking)
                // The "local" key is split off, so remote and local speaking are detected
                // separately.
                speakers.sample(levels - "local", now)
                selfSpeaker.sample(
                    levels.filterKeys { it == "local" }, now,
                )
                // The grid is rebuilt only when the speaking set or active speaker actually
                // changed, not on every 250 ms sample.
                if (Triple(speakers.speaking, speakers.active, selfSpeaker.speaking) != before) {
                    rebuildTiles()
                }
                if (throttle.pending) pumpNotices()
                delay(LEVEL_SAMPLE_MS)
            }
        }
    }

    /** Register the current group call with Telecom. */
    private fun addToTelecom(incoming: Boolean) {
        val cur = _state.value ?: return
        // One registration per call. A second add while one exists is ignored.
        if (tc != null) return
        // Captured at registration time. On an outgoing start this runs before the core returns a
        // call id, so it can be null, and then onDisconnect does not filter by call.
        val callId = cur.callId
        tc = telecom.add(
            name = cur.groupName.ifBlank { "Group call" },
            incoming = incoming,
            video = cur.video,
            listener = object : TelecomCalls.Listener {
                override fun onAnswer() {
                    val state = _state.value ?: return
                    if (state.phase == GroupPhase.Ringing && state.callId == callId) {
                        // Answering without RECORD_AUDIO would join with no microphone.
                        if (!hasMicrophone()) {
                            // Without the microphone permission, fall back to
                            // the incoming-call notification.
                            GroupCallNotifications.showIncoming(context, state)
                            return
                        }
                        val id = state.callId ?: return
                        join(state.groupId.unhex(), id.unhex(), state.video, fromSystem = true)
                    }
                }

                override fun onDisconnect() {
                    val state = _state.value ?: return
                    // A disconnect for a call that is no longer current must
                    // not tear down a different one.
                    if (callId != null && state.callId != callId) return
                    // Cleared before decline()/leave() so they do not send a second disconnect to
                    // the registration that just reported one.
                    tc = null
                    if (state.phase == GroupPhase.Ringing) decline() else leave()
                }

                override fun onRoutes(routes: List<AudioRoute>, current: AudioRoute?) {
                    // Only while Telecom holds the call.
                    val c = tc
                    if (c == null || c.failed) return
                    update { it.copy(routes = sortRoutes(routes), route = current) }
                    val st = _state.value
                    // Video calls switch route once, when Telecom's routes first become known.
                    if (st?.video == true || st?.cameraOn == true) routeForVideoOnce()
                }

                override fun onMuted(muted: Boolean) {
                    // Before connect the media mute is not forwarded.
                    if (_state.value?.connected == true) media.setMicMuted(muted)
                }

                override fun onFailed() {
                    // Telecom dropped the call: a live call keeps running with
                    // the media router owning the audio.
                    tc = null
                    val state = _state.value ?: return
                    if (state.live && state.phase != GroupPhase.Ringing) {
                        // The media router takes over audio only for a joined call; a ringing call
                        // has no media yet.
                        media.takeOverAudio(state.video)
                    }
                }
            },
        )
    }

    private fun routeForVideoOnce() {
        if (routedForVideo) return
        val cur = _state.value ?: return
        if (cur.routes.isEmpty()) return // retried when routes arrive
        // Set before selecting so a route callback triggered by the selection does not route
        // again.
        routedForVideo = true
        routeForVideo(cur.routes, cur.route)?.let { selectRoute(it) }
    }

    private fun hasMicrophone() =
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    internal fun stopRinging() {
        ringer.stopRinging()
        GroupCallNotifications.cancelIncoming(context)
    }

    /** Everything torn down; only the local tile stays in the UI state. */
    private fun finish() {
        ringTimeout?.cancel()
        levelsJob?.cancel()
        leaveJob?.cancel()
        noticeJob?.cancel()
        stopRinging()
        tc?.disconnect(DisconnectCause.LOCAL)
        tc = null
        media.telecomAudio = false
        media.startMuted = false
        participants = emptyList()
        joinOrder.clear()
        speakers.reset()
        selfSpeaker.reset()
        lastNames = emptyMap()
        serviceCamera = false
        GroupCallService.stop(context)
        // The state itself is kept for the reducer's end phase; [dispatch] clears it later.
        update { ui ->
            ui.copy(
                tiles = ui.tiles.filter { it.local },
                activeSpeaker = null,
                notice = null,
            )
        }
    }

    // ---- State model -----------------------------------------------------------

    /** Run the group-call reducer, publish the new state, and clear an ended
     *  call after a short delay. */
    internal fun dispatch(a: GroupCallAction) {
        val prev = _state.value
        // A cap that is unset or zero falls back to 8 participants for the reducer.
        val next = reduceGroupCall(prev?.call, a, prev?.cap?.takeIf { it > 0 } ?: 8)
        // The reducer returning the very same instance means the action changed nothing, so
        // nothing is published and the service is not updated.
        if (next === prev?.call) return

        _state.value = when {
            next == null -> null
            // UI extras such as tiles, cap, names and routes carry over only from a live state;
            // otherwise a fresh GroupCallUi starts from defaults.
            prev != null && prev.live -> prev.copy(call = next)
            else -> GroupCallUi(call = next)
        }

        // An ended call stays visible for ENDED_SHOWN_MS, then Cleared removes the state.
        if (next?.phase == GroupPhase.Ended && prev != null && prev.live) {
            endJob?.cancel()
            endJob = scope.launch {
                delay(ENDED_SHOWN_MS)
                dispatch(GroupCallAction.Cleared)
            }
        }
        if (next == null || next.phase == GroupPhase.Ended) {
            GroupCallNotifications.cancelIncoming(context)
        }
        GroupCallService.update(context)
    }

    private fun update(f: (GroupCallUi) -> GroupCallUi) {
        val cur = _state.value ?: return
        _state.value = f(cur)
    }

    // ---- Metadata loads ---------------------------------------------------------

    private suspend fun loadGroup(groupId: ByteArray) {
        if (myAccount == null) {
            myAccount = runCatching { client.account()?.accountId?.hex() }.getOrNull()
        }
        val g = runCatching { client.group(groupId) }.getOrNull() ?: return
        // Names fall back to "@name", then to "Unknown".
        members = g.members.associate { m ->
            m.accountId.hex() to ((m.displayName ?: m.name?.let { "@$it" } ?: "Unknown") to m.avatarPath)
        }
        // The title applies only if the state still belongs to this group after the suspend.
        if (_state.value?.groupId == groupId.hex()) {
            update { it.copy(groupName = g.title, groupPhoto = g.avatarPath) }
        }
    }

    private suspend fun capFromLicence() {
        // A cap already known from the core skips the licence query.
        if ((_state.value?.cap ?: 0) > 0) return
        val tier = runCatching { client.license() }.getOrNull()?.tier
        // Re-checked inside update because the core may have set a cap while the licence query
        // suspended.
        update { if (it.cap <= 0) it.copy(cap = callCapForTier(tier)) else it }
    }

    private suspend fun refreshRunning(): List<GroupCallInfo> {
        val list = runCatching { client.groupCalls() }.getOrElse { return _running.value }
        _running.value = list
        _state.value?.callId?.let { id ->
            list.firstOrNull { it.callId.hex() == id }?.let { i ->
                if (i.maxParticipants > 0u) {
                    update { it.copy(cap = i.maxParticipants.toInt()) }
                }
            }
        }
        return list
    }

    companion object {
        private const val TAG = "QGroupCall"

        /** How long the ended state stays before it is cleared. */
        private const val ENDED_SHOWN_MS = 1500L

        /** Leave grace before the call is ended locally. */
        private const val LEAVE_GRACE_MS = 3000L

        /** Post-connect settling window for the toast. */
        private const val SETTLE_MS = 3000L

        private const val NOTICE_SHOWN_MS = 3000L

        /** The audio-level poll period. */
        private const val LEVEL_SAMPLE_MS = 250L
    }
}
