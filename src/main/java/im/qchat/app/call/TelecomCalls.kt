package im.qchat.app.call

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.OutcomeReceiver
import android.telecom.CallAudioState
import android.telecom.CallEndpoint
import android.telecom.CallEndpointException
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.DisconnectCause
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telecom.VideoProfile
import im.qchat.core.CallOutcome
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Registers calls with Android Telecom as self-managed calls, so the system knows a call is live
 * (other calls, car and watch UIs, audio routing). Each call reports back through its [Listener]
 * on [scope]. When Telecom refuses or drops a call, the caller keeps it on its own audio stack.
 */
class TelecomCalls(private val context: Context, private val scope: CoroutineScope) {

    interface Listener {
        /** The system answered the ringing call (car, watch, system UI). */
        fun onAnswer()
        /** The system ended or rejected the call. */
        fun onDisconnect()
        fun onRoutes(routes: List<AudioRoute>, current: AudioRoute?)
        fun onMuted(muted: Boolean)
        /** Telecom could not hold the call, or dropped it. */
        fun onFailed()
    }

    /** One registered call. Calls made before Telecom has created its connection are applied then. */
    inner class TelecomCall internal constructor(
        internal val id: String,
        internal val incoming: Boolean,
        internal val video: Boolean,
        internal val listener: Listener,
    ) {
        @Volatile
        var failed = false
            private set
        internal var connection: QConnection? = null
        private var wantActive = false
        private var wantVideo: Boolean? = null
        private var ended: Int? = null
        private var endpoints: List<CallEndpoint> = emptyList()

        fun active() {
            val c = connection
            if (c == null) wantActive = true else c.setActive()
        }

        /** The app answered the call itself: Telecom marks it active. */
        fun answered(video: Boolean) {
            val c = connection
            if (c == null) { wantActive = true; wantVideo = video; return }
            c.setVideoState(if (video) VideoProfile.STATE_BIDIRECTIONAL else VideoProfile.STATE_AUDIO_ONLY)
            c.setActive()
        }

        /** Ends the call with an android.telecom.DisconnectCause code. */
        fun disconnect(cause: Int) {
            calls.remove(id)
            val c = connection
            if (c == null) { ended = cause; return }
            connection = null
            c.setDisconnected(DisconnectCause(cause))
            c.destroy()
        }

        /** Asks Telecom for route [r]; false when Telecom can't take it and the caller must route itself. */
        fun route(r: AudioRoute): Boolean {
            val c = connection ?: return false
            if (failed) return false
            return runCatching {
                if (Build.VERSION.SDK_INT >= 34) {
                    val ep = endpoints.firstOrNull { it.identifier.toString() == r.id } ?: return false
                    c.requestCallEndpointChange(ep, context.mainExecutor, object : OutcomeReceiver<Void, CallEndpointException> {
                        override fun onResult(result: Void?) {}
                    })
                } else {
                    @Suppress("DEPRECATION")
                    when (r.kind) {
                        RouteKind.Earpiece -> c.setAudioRoute(CallAudioState.ROUTE_EARPIECE)
                        RouteKind.Speaker -> c.setAudioRoute(CallAudioState.ROUTE_SPEAKER)
                        RouteKind.Wired -> c.setAudioRoute(CallAudioState.ROUTE_WIRED_HEADSET)
                        RouteKind.Bluetooth -> {
                            val device = c.callAudioState?.supportedBluetoothDevices?.firstOrNull { it.address == r.id.removePrefix("bt:") }
                            if (device != null) c.requestBluetoothAudio(device) else c.setAudioRoute(CallAudioState.ROUTE_BLUETOOTH)
                        }
                        RouteKind.Other -> return false
                    }
                }
                true
            }.getOrDefault(false)
        }

        internal fun attach(c: QConnection) {
            connection = c
            ended?.let { disconnect(it); return }
            wantVideo?.let { c.setVideoState(if (it) VideoProfile.STATE_BIDIRECTIONAL else VideoProfile.STATE_AUDIO_ONLY) }
            if (wantActive) c.setActive()
        }

        internal fun post(block: Listener.() -> Unit) {
            scope.launch { listener.block() }
        }

        internal fun fail() {
            calls.remove(id)
            failed = true
            connection = null
            post { onFailed() }
        }

        internal fun endpointsChanged(list: List<CallEndpoint>, current: CallEndpoint?) {
            endpoints = list
            post { onRoutes(list.map { it.toRoute() }, current?.toRoute()) }
        }
    }

    /**
     * Registers a call; null when Telecom is not usable here (permission, another app's call,
     * no telecom), and the caller then handles the call alone.
     */
    fun add(name: String, incoming: Boolean, video: Boolean, listener: Listener): TelecomCall? {
        val tm = context.getSystemService(TelecomManager::class.java) ?: return null
        return runCatching {
            val handle = handle(context)
            tm.registerPhoneAccount(
                PhoneAccount.builder(handle, "Q Chat")
                    .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED or PhoneAccount.CAPABILITY_VIDEO_CALLING or PhoneAccount.CAPABILITY_SUPPORTS_VIDEO_CALLING)
                    .build(),
            )
            val call = TelecomCall(UUID.randomUUID().toString(), incoming, video, listener)
            val extras = Bundle().apply {
                putString(EXTRA_ID, call.id)
                putString(EXTRA_NAME, name)
            }
            val state = if (video) VideoProfile.STATE_BIDIRECTIONAL else VideoProfile.STATE_AUDIO_ONLY
            calls[call.id] = call
            if (incoming) {
                if (!tm.isIncomingCallPermitted(handle)) { calls.remove(call.id); return null }
                extras.putInt(TelecomManager.EXTRA_INCOMING_VIDEO_STATE, state)
                tm.addNewIncomingCall(handle, extras)
            } else {
                if (!tm.isOutgoingCallPermitted(handle)) { calls.remove(call.id); return null }
                tm.placeCall(
                    Uri.fromParts("qchat", name, null),
                    Bundle().apply {
                        putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle)
                        putInt(TelecomManager.EXTRA_START_CALL_WITH_VIDEO_STATE, state)
                        putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, extras)
                    },
                )
            }
            call
        }.getOrNull()
    }

    companion object {
        internal const val EXTRA_ID = "im.qchat.app.TELECOM_ID"
        internal const val EXTRA_NAME = "im.qchat.app.TELECOM_NAME"

        /** Calls handed to Telecom, by id, until their connection is made or they end. */
        internal val calls = ConcurrentHashMap<String, TelecomCalls.TelecomCall>()

        internal fun handle(context: Context) =
            PhoneAccountHandle(ComponentName(context, TelecomConnectionService::class.java), "qchat")

        /** The DisconnectCause code that tells the system how a call ended. */
        fun cause(outcome: CallOutcome, outgoing: Boolean, byThem: Boolean): Int = when (outcome) {
            CallOutcome.ANSWERED, CallOutcome.CANCELLED -> if (byThem) DisconnectCause.REMOTE else DisconnectCause.LOCAL
            CallOutcome.MISSED, CallOutcome.NO_ANSWER -> if (outgoing) DisconnectCause.REMOTE else DisconnectCause.MISSED
            CallOutcome.DECLINED -> if (byThem) DisconnectCause.REMOTE else DisconnectCause.REJECTED
            CallOutcome.BUSY -> DisconnectCause.BUSY
            CallOutcome.FAILED -> DisconnectCause.ERROR
            CallOutcome.ANSWERED_ELSEWHERE -> DisconnectCause.ANSWERED_ELSEWHERE
        }

        private fun CallEndpoint.toRoute() = AudioRoute(
            identifier.toString(),
            when (endpointType) {
                CallEndpoint.TYPE_EARPIECE -> RouteKind.Earpiece
                CallEndpoint.TYPE_SPEAKER -> RouteKind.Speaker
                CallEndpoint.TYPE_BLUETOOTH -> RouteKind.Bluetooth
                CallEndpoint.TYPE_WIRED_HEADSET -> RouteKind.Wired
                else -> RouteKind.Other
            },
            endpointName.toString(),
        )

        /** Routes from an audio state, for systems before API 34. */
        @Suppress("DEPRECATION")
        internal fun routes(state: CallAudioState): Pair<List<AudioRoute>, AudioRoute?> {
            val mask = state.supportedRouteMask
            val list = buildList {
                if (mask and CallAudioState.ROUTE_EARPIECE != 0) add(AudioRoute("earpiece", RouteKind.Earpiece, "Phone"))
                if (mask and CallAudioState.ROUTE_SPEAKER != 0) add(AudioRoute("speaker", RouteKind.Speaker, "Speaker"))
                if (mask and CallAudioState.ROUTE_WIRED_HEADSET != 0) add(AudioRoute("wired", RouteKind.Wired, "Wired headset"))
                state.supportedBluetoothDevices.forEach { add(AudioRoute("bt:" + it.address, RouteKind.Bluetooth, it.name ?: "")) }
            }
            val current = when (state.route) {
                CallAudioState.ROUTE_EARPIECE -> list.firstOrNull { it.kind == RouteKind.Earpiece }
                CallAudioState.ROUTE_SPEAKER -> list.firstOrNull { it.kind == RouteKind.Speaker }
                CallAudioState.ROUTE_WIRED_HEADSET -> list.firstOrNull { it.kind == RouteKind.Wired }
                CallAudioState.ROUTE_BLUETOOTH -> list.firstOrNull { it.id == "bt:" + state.activeBluetoothDevice?.address }
                    ?: list.firstOrNull { it.kind == RouteKind.Bluetooth }
                else -> null
            }
            return list to current
        }
    }
}

/** The connection Telecom holds for one [TelecomCalls.TelecomCall]. */
internal class QConnection(private val call: TelecomCalls.TelecomCall, name: String?) : Connection() {
    init {
        connectionProperties = PROPERTY_SELF_MANAGED
        connectionCapabilities = CAPABILITY_MUTE or CAPABILITY_SUPPORT_HOLD
        audioModeIsVoip = true
        setCallerDisplayName(name, TelecomManager.PRESENTATION_ALLOWED)
        videoState = if (call.video) VideoProfile.STATE_BIDIRECTIONAL else VideoProfile.STATE_AUDIO_ONLY
    }

    override fun onAnswer() = call.post { onAnswer() }
    override fun onAnswer(videoState: Int) = call.post { onAnswer() }
    override fun onReject() = call.post { onDisconnect() }
    override fun onDisconnect() = call.post { onDisconnect() }
    override fun onAbort() = call.post { onDisconnect() }

    override fun onAvailableCallEndpointsChanged(endpoints: List<CallEndpoint>) {
        available = endpoints
        call.endpointsChanged(endpoints, current)
    }

    override fun onCallEndpointChanged(endpoint: CallEndpoint) {
        current = endpoint
        call.endpointsChanged(available, endpoint)
    }

    override fun onMuteStateChanged(isMuted: Boolean) = call.post { onMuted(isMuted) }

    @Deprecated("Telecom reports endpoints from API 34")
    override fun onCallAudioStateChanged(state: CallAudioState) {
        if (Build.VERSION.SDK_INT >= 34) return
        val (routes, route) = TelecomCalls.routes(state)
        call.post { onRoutes(routes, route); onMuted(state.isMuted) }
    }

    private var available: List<CallEndpoint> = emptyList()
    private var current: CallEndpoint? = null
}

/** Telecom's entry point: makes the connection for each call [TelecomCalls] handed over. */
class TelecomConnectionService : ConnectionService() {
    private fun connect(request: ConnectionRequest?): Connection {
        val id = request?.extras?.getString(TelecomCalls.EXTRA_ID)
        val call = id?.let { TelecomCalls.calls[it] }
            ?: return Connection.createFailedConnection(DisconnectCause(DisconnectCause.ERROR))
        val c = QConnection(call, request.extras.getString(TelecomCalls.EXTRA_NAME))
        call.attach(c)
        return c
    }

    private fun failed(request: ConnectionRequest?) {
        request?.extras?.getString(TelecomCalls.EXTRA_ID)?.let { TelecomCalls.calls[it] }?.fail()
    }

    override fun onCreateIncomingConnection(account: PhoneAccountHandle?, request: ConnectionRequest?): Connection =
        connect(request).apply { if (this is QConnection && state != Connection.STATE_ACTIVE) setRinging() }

    override fun onCreateOutgoingConnection(account: PhoneAccountHandle?, request: ConnectionRequest?): Connection =
        connect(request).apply { if (this is QConnection && state != Connection.STATE_ACTIVE) setDialing() }

    override fun onCreateIncomingConnectionFailed(account: PhoneAccountHandle?, request: ConnectionRequest?) = failed(request)

    override fun onCreateOutgoingConnectionFailed(account: PhoneAccountHandle?, request: ConnectionRequest?) = failed(request)
}
