package im.qchat.app.call

import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.RemoteVideoTrack
import livekit.org.webrtc.RtpReceiver
import livekit.org.webrtc.RtpSender

/**
 * The WebRTC sender or receiver behind a LiveKit track, where the frame encryptor and decryptor
 * attach. LiveKit keeps these accessors module-internal, so they are reached by their JVM names;
 * null when this LiveKit build has none.
 */
object LiveKitTracks {
    fun sender(track: LocalAudioTrack): RtpSender? = get(track, "getSender")
    fun sender(track: LocalVideoTrack): RtpSender? = get(track, "getSender")
    fun receiver(track: RemoteAudioTrack): RtpReceiver? = get(track, "getReceiver")
    fun receiver(track: RemoteVideoTrack): RtpReceiver? = get(track, "getReceiver")

    private inline fun <reified T> get(track: Any, getter: String): T? = runCatching {
        track.javaClass.methods
            .firstOrNull { (it.name == getter || it.name.startsWith("$getter$")) && it.parameterCount == 0 }
            ?.invoke(track) as? T
    }.getOrNull()
}
