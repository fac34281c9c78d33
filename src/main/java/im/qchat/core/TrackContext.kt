package im.qchat.core

/** Which kind of local track a frame belongs to; each has its own SFrame key context. */
enum class TrackContext {
    AUDIO,
    VIDEO,
    SCREEN_SHARE;

    companion object
}
