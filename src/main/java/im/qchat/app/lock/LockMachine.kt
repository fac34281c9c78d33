package im.qchat.app.lock

/**
 * The app-lock state machine, kept free of Android types so the rules can be
 * tested without a device.
 *
 * Leaving the screen records a timestamp; coming back locks if the app was away
 * for at least the configured time. With a delay of zero it locks on leaving.
 */
class LockMachine(
    private val clock: () -> Long,
) {
    sealed interface State {
        /** Not locked. [since] is when it was last unlocked. */
        data class Unlocked(
            val since: Long,
        ) : State

        /** Locked. */
        data object Locked : State
    }

    /** When the app last left the screen, or null if there is nothing pending. */
    private var stoppedAt: Long? = null

    /**
     * Until coldStart runs, the machine counts as unlocked from construction time.
     */
    var state: State = State.Unlocked(clock())
        private set

    val locked: Boolean get() = state == State.Locked

    /**
     * Process start: locked if the user opted in, because a cold start is
     * indistinguishable from the OS having reclaimed a backgrounded process.
     */
    fun coldStart(enabled: Boolean) {
        state = if (enabled) State.Locked else State.Unlocked(clock())
        stoppedAt = null
    }

    /**
     * The app has left the screen.
     *
     * Locks at once only when [lockAfterMs] is zero or less; otherwise it just
     * remembers when the app left, for [onStart] to judge.
     *
     * [authenticating] is set while our own biometric prompt is on screen; the
     * process stops then too, and that must not count as leaving.
     */
    fun onStop(
        enabled: Boolean,
        lockAfterMs: Long,
        authenticating: Boolean = false,
    ) {
        // Only an unlocked state records a stop. An already locked app stays locked with no
        // timestamp.
        if (!enabled || authenticating || state !is State.Unlocked) return
        if (lockAfterMs <= 0L) {
            // "Immediately": lock now rather than on return.
            state = State.Locked
            stoppedAt = null
            return
        }
        stoppedAt = clock()
    }

    /**
     * The app is back on screen. A backward clock reads as "away for a while" —
     * locking on it is the safe direction to be wrong in.
     *
     * Returns true only on the Unlocked→Locked transition it made.
     */
    fun onStart(
        enabled: Boolean,
        lockAfterMs: Long,
    ): Boolean {
        val away = stoppedAt
        // The timestamp is consumed on every start, so each trip away is judged once.
        stoppedAt = null
        if (!enabled) {
            // The lock no longer exists, so a locked state is lifted.
            if (locked) state = State.Unlocked(clock())
            return false
        }
        // A start with no recorded stop never locks, for example after a stop during our prompt or
        // after an immediate lock.
        if (state !is State.Unlocked || away == null) return false
        val elapsed = clock() - away
        // Negative means the clock moved backwards: relock.
        if (elapsed >= lockAfterMs.coerceAtLeast(0L) || elapsed < 0) {
            state = State.Locked
            return true
        }
        return false
    }

    fun unlock() {
        state = State.Unlocked(clock())
        stoppedAt = null
    }
}
