package im.qchat.app.call

import kotlin.collections.emptyList

// The call as the screen draws it.
public data class CallUi(
    val callId: ULong,
    val peer: ByteArray,
    val name: String,
    val photo: String?,
    val video: Boolean,
    val outgoing: Boolean,
    val phase: CallPhase,
    // Time the call connected, if it has.
    val connectedAt: Long? = null,
    val muted: Boolean = false,
    val cameraOn: Boolean = false,
    val remoteVideo: Boolean = false,
    val routes: List<AudioRoute> = emptyList(),
    val route: AudioRoute? = null,
    val notice: String? = null,
    val relayed: Boolean = false,
    val sas: List<String>? = null,
    val stranger: Boolean = false,
    val endReason: String? = null,
) {
    // True when the selected audio route is the speaker.
    val speaker: Boolean get() = route?.kind == RouteKind.Speaker
}
