package im.qchat.core

/** Lifecycle phase of the current call. */
enum class CallPhase {
    AVAILABLE,
    JOINING,
    IN_CALL,
    ENDED;

    /**
     * The empty companion lets extension functions be called on CallPhase itself.
     */
    companion object
}
