package im.qchat.app.lock

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import im.qchat.app.ui.settings.AppPrefs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * App-wide lock state, held in a plain singleton.
 *
 * The state machine itself lives in [LockMachine]. This object is only the
 * process wiring: the lifecycle observer that feeds it, the [StateFlow] the UI
 * collects, and the in-prompt window.
 */
object AppLock {

    private lateinit var prefs: AppPrefs
    private val machine = LockMachine { SystemClock.elapsedRealtime() }

    private val _locked = MutableStateFlow(false)

    /** Whether the app is locked. */
    val locked: StateFlow<Boolean> = _locked

    /**
     * True while our biometric prompt is on screen, inside a [LockAuth.authenticate]
     * call and its callback.
     *
     * The prompt is presented by the system, so while it is open the process can
     * stop and `onStop` fires; this flag keeps that from re-locking the app.
     *
     * It must never become permanent, so the flag records WHEN the prompt opened
     * and stops counting after [AUTH_WINDOW_MS]. Process death clears it.
     */
    @Volatile
    private var authSince: Long = 0L

    /**
     * 180_000 ms is three minutes. A prompt left open longer than that no longer stops onStop from
     * locking.
     */
    private const val AUTH_WINDOW_MS = 180_000L

    var authenticating: Boolean
        get() = authSince != 0L &&
            SystemClock.elapsedRealtime() - authSince < AUTH_WINDOW_MS
        set(v) {
            // Floor at 1, not 0: the elapsed-real-time clock starts at zero at
            // boot, and 0 means "never set".
            authSince = if (v) SystemClock.elapsedRealtime().coerceAtLeast(1L) else 0L
        }

    /** Call once at process start. */
    fun init(app: Application) {
        prefs = AppPrefs.of(app)

        // The state is settled from the setting before the first publish, so on a cold start with
        // the lock on, locked is already true.
        machine.coldStart(prefs.appLock.value)
        publish()

        ProcessLifecycleOwner.get().lifecycle.addObserver(
            object : DefaultLifecycleObserver {
                // ProcessLifecycleOwner dispatches on the main thread.
                override fun onStart(owner: LifecycleOwner) {
                    machine.onStart(prefs.appLock.value, lockAfterMs())
                    publish()
                }

                override fun onStop(owner: LifecycleOwner) {
                    // The flag is read at the moment of stopping. A stop caused by our own prompt
                    // records no timestamp and changes nothing.
                    machine.onStop(prefs.appLock.value, lockAfterMs(), authenticating)
                    publish()
                }
            },
        )
    }

    fun unlock() {
        machine.unlock()
        publish()
    }

    /**
     * Stores the setting and leaves the app unlocked either way; with the lock
     * on, the next trip to the background decides when it locks.
     */
    fun setEnabled(on: Boolean) {
        prefs.setAppLock(on)
        // Also clears any pending stop timestamp, so an earlier trip to the background can't lock
        // the app later.
        machine.unlock()
        publish()
    }

    /**
     * lockAfter is in seconds: 30 becomes 30_000 ms. Zero makes onStop lock on leaving.
     */
    private fun lockAfterMs(): Long = prefs.lockAfter.value.toLong() * 1000L

    private fun publish() {
        _locked.value = machine.locked
    }
}
