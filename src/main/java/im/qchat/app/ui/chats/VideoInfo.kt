package im.qchat.app.ui.chats

/** Thumbnail frame and duration of a video attachment. */
class VideoInfo(
    val thumbnailPath: String?,
    val durationMs: UInt,
)
