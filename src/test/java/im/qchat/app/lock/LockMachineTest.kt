/*
 * Drives LockMachine with a clock that the tests move by hand, since the constructor's lambda
 * reads the mutable now. Each test starts from a machine cold-started with the lock off, so it
 * begins unlocked.
 */
package im.qchat.app.lock

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The app lock's "lock after" rule (Settings › App lock › Lock after). */
class LockMachineTest {
    private var now = 1_000_000L
    private val machine = LockMachine { now }.apply { coldStart(enabled = false) }

    @Test fun locksOnlyOnceAwayForTheChosenTime() {
        machine.onStop(enabled = true, lockAfterMs = 60_000)
        // 59,999 ms is one short of the 60,000 ms setting, so there is no lock. The later step of
        // exactly 60,000 ms does lock, so reaching the limit exactly counts.
        now += 59_999
        assertFalse(machine.onStart(enabled = true, lockAfterMs = 60_000))
        assertFalse(machine.locked)
        machine.onStop(enabled = true, lockAfterMs = 60_000)
        now += 60_000
        assertTrue(machine.onStart(enabled = true, lockAfterMs = 60_000))
        assertTrue(machine.locked)
        machine.unlock()
        assertFalse(machine.locked)
    }

    @Test fun immediatelyLocksOnLeavingButNotForOwnPrompt() {
        // With authenticating = true and a zero delay it stays unlocked, while the same stop
        // without the flag locks at once.
        machine.onStop(enabled = true, lockAfterMs = 0, authenticating = true)
        assertFalse(machine.locked)
        machine.onStop(enabled = true, lockAfterMs = 0)
        assertTrue(machine.locked)
    }

    @Test fun backwardClockRelocksAndTurningOffLifts() {
        machine.onStop(enabled = true, lockAfterMs = 60_000)
        // The clock goes back 5,000 ms, so the time away comes out negative, and the machine still
        // locks.
        now -= 5_000
        assertTrue(machine.onStart(enabled = true, lockAfterMs = 60_000))
        assertFalse(machine.onStart(enabled = false, lockAfterMs = 60_000))
        assertFalse(machine.locked)
    }

    @Test fun coldStartLocksWhenEnabled() {
        machine.coldStart(enabled = true)
        assertTrue(machine.locked)
    }
}
