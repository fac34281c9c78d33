package im.qchat.app.call

import im.qchat.core.TrackContext

/** The SFrame key context of a local track: audio, camera video, or screen share (video and its audio). */
enum class TrackKind(val track: TrackContext) {
    Audio(TrackContext.AUDIO),
    Video(TrackContext.VIDEO),
    ScreenShare(TrackContext.SCREEN_SHARE);

    /** The context as the frame-crypto library takes it: the bindings' 1-based wire value. */
    val context: Int get() = track.ordinal + 1

    companion object {
        fun of(video: Boolean, screen: Boolean): TrackKind = when {
            screen -> ScreenShare
            video -> Video
            else -> Audio
        }
    }
}
