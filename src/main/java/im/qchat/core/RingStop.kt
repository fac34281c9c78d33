package im.qchat.core

/**
 * Reasons a device's still-ringing local UI is told to stop ringing.
 */
enum class RingStop {
    TIMEOUT,
    DECLINED,
    DECLINED_ELSEWHERE,
    ANSWERED,
    ANSWERED_ELSEWHERE,
    ENDED;

    /**
     * The empty companion lets callers add extensions called as RingStop.name(...).
     */
    companion object
}
