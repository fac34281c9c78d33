package im.qchat.app.call

/** How long an unanswered ring lasts before it counts as missed. */
data class RingTimeouts(val incomingMs: Long) {
    companion object {
        /** 47 s on Android: after the incoming notification's 45 s timeout, as [ringTimeout] waits. */
        fun forPlatform(): RingTimeouts = RingTimeouts(incomingMs = 47_000L)
    }
}
