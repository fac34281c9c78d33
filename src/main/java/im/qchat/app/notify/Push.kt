package im.qchat.app.notify

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import im.qchat.app.QChatApp
import im.qchat.app.call.CallPhase
import im.qchat.app.ui.settings.AppPrefs
import im.qchat.core.QException
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Decides how this device receives new messages: a UnifiedPush distributor, FCM, or a
 * held connection ([ConnectionService] holds the socket; [Watchdog] revives it).
 */
object Push {
    lateinit var app: QChatApp

    /** The delivery method actually in use. */
    private val _mode = MutableStateFlow(PushMode.CONNECTION)
    /** The UnifiedPush distributor in use, if any. */
    private val _distributor = MutableStateFlow<String?>(null)
    val mode: StateFlow<PushMode> = _mode
    val distributor: StateFlow<String?> = _distributor

    // What the server should be delivering to.
    @Volatile private var wanted: Pair<String, String>? = null
    // Set once a token (or none) has been decided. Until then [syncServer] does nothing,
    // so a not-yet-known [wanted] isn't taken as "no token".
    @Volatile private var decided = false
    private val serverLock = Mutex()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var setup: Job? = null

    fun init(app: QChatApp) {
        this.app = app
        // Leaving the foreground lets the process idle soon; coming back cancels that.
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                // The pending idle is cancelled, but an acquired wake lock stays until its timeout
                // expires.
                main.removeCallbacks(idle)
            }
            override fun onStop(owner: LifecycleOwner) {
                // Give in-flight delivery a moment to land, then let the process idle.
                idleSoon()
            }
        })
        apply(app)
    }

    /**
     * Recompute the mode, (re)provision the chosen provider, and start or stop the
     * background service. Safe to call repeatedly.
     */
    @Synchronized
    fun apply(context: Context) {
        // Receivers can call this before init() has run.
        if (!::app.isInitialized) app = context.applicationContext as QChatApp
        // Without an account there is nothing to deliver, and the current mode is left as it is.
        if (!app.core.hasAccount) return
        val prefs = AppPrefs.of(app)
        // UnifiedPush only runs when the user opted in AND a distributor is installed.
        // A stale opt-in (distributor uninstalled) quietly reverts to the automatic choice.
        val up = if (prefs.useUnifiedPush.value) UnifiedPushSupport.current(app) else null
        // Clearing the stale opt-in means later apply() calls don't look for a distributor again.
        if (prefs.useUnifiedPush.value && up == null) prefs.setUseUnifiedPush(false)
        val next = when {
            up != null -> PushMode.UNIFIED_PUSH
            Fcm.available(app) -> PushMode.FCM
            else -> PushMode.CONNECTION
        }
        // The mode is published before setup, because token and endpoint callbacks drop anything
        // that arrives for a different mode.
        enter(next, up)

        // Set up the push provider off the main thread.
        setup?.cancel()
        setup = scope.launch {
            when (next) {
                PushMode.FCM -> {
                    val token = Fcm.token(app)
                    val store = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    if (token != null) {
                        // Remember that FCM has delivered a token on this installation.
                        store.edit().putBoolean(K_FCM_WORKED, true).apply()
                        want("fcm" to token)
                    } else if (!store.getBoolean(K_FCM_WORKED, false)) {
                        // No token and FCM never worked here: fall back to the held connection.
                        enter(PushMode.CONNECTION, null)
                        want(null)
                    }
                }
                PushMode.UNIFIED_PUSH -> UnifiedPushSupport.register(app)
                PushMode.CONNECTION -> want(null)
            }
        }
    }

    /** Publish [next] and start or stop the matching background pieces. */
    @Synchronized
    private fun enter(next: PushMode, distributor: String?) {
        _distributor.value = distributor
        _mode.value = next
        // Providers that aren't the chosen one are switched off so they stop delivering.
        if (next != PushMode.FCM) Fcm.disable(app)
        if (next != PushMode.UNIFIED_PUSH) UnifiedPushSupport.stop(app)
        if (next == PushMode.CONNECTION) {
            ConnectionService.start(app)
            Watchdog.schedule(app)
        } else {
            ConnectionService.stop(app)
            Watchdog.cancel(app)
            // Already in the background: let the process idle soon.
            if (!inForeground()) idleSoon()
        }
    }

    fun onFcmToken(context: Context, token: String) {
        if (!::app.isInitialized) app = context.applicationContext as QChatApp
        // A token only matters when FCM is the transport.
        if (_mode.value != PushMode.FCM) return
        want("fcm" to token)
    }

    /** The distributor handed us an endpoint. */
    fun onUnifiedPushEndpoint(context: Context, url: String) {
        if (!::app.isInitialized) app = context.applicationContext as QChatApp
        if (_mode.value != PushMode.UNIFIED_PUSH) return
        want("unifiedpush" to url)
    }

    /** UnifiedPush failed: drop the opt-in and recompute the mode. */
    fun onUnifiedPushFailed(context: Context) {
        if (!::app.isInitialized) app = context.applicationContext as QChatApp
        val prefs = AppPrefs.of(app)
        // Already off: repeated failures don't trigger repeated recomputes.
        if (!prefs.useUnifiedPush.value) return
        prefs.setUseUnifiedPush(false)
        // This can be reached from the IO scope in syncServer, so apply() is posted to the main
        // thread.
        main.post { apply(app) }
    }

    /** Back online: make sure the server has what we decided. */
    fun onOnline() {
        if (::app.isInitialized) syncServer()
    }

    private fun want(token: Pair<String, String>?) {
        wanted = token
        decided = true
        syncServer()
    }

    /** Make the server match [wanted], but only once it has been decided. */
    private fun syncServer() {
        // Calls arriving before apply() has chosen a token, such as onOnline(), do nothing.
        if (!decided) return
        scope.launch {
            serverLock.withLock {
                val token = wanted
                // A missing token hashes the literal "none", so "no token" is remembered like any
                // other choice; the result is 64 hex characters.
                val fingerprint = sha256(if (token == null) "none" else "${token.first}:${token.second}")
                val stored = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                // Identical (provider, token) pairs skip the network call, including after a
                // restart, since the fingerprint is kept in shared preferences.
                if (stored.getString(K_SENT, null) == fingerprint) return@launch
                // Record the fingerprint only if [wanted] didn't change meanwhile.
                val refused = try {
                    if (token == null) app.core.client.deletePushToken()
                    else app.core.client.setPushToken(token.first, token.second)
                    // Writing the fingerprint of a superseded token would make the stored value
                    // describe a token no longer wanted.
                    if (wanted == token) stored.edit().putString(K_SENT, fingerprint).apply()
                    false
                } catch (_: QException.Refused) {
                    true
                } catch (_: Throwable) {
                    // Other failures are retried on the next sync.
                    false
                }
                // The server refused the UnifiedPush endpoint: stop using UnifiedPush.
                if (refused && token?.first == "unifiedpush") onUnifiedPushFailed(app)
            }
        }
    }

    /** Stable fingerprint of the (provider, token); hex SHA-256. */
    private fun sha256(s: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    // ---- lingering -------------------------------------------------------------

    // Default delay before idling after leaving the foreground.
    private const val IDLE_AFTER_MS = 3_000L
    // Partial wake lock held while waiting to idle.
    private var idleLock: PowerManager.WakeLock? = null
    private val main = Handler(Looper.getMainLooper())

    /** Stops the core once the app is in the background and nothing needs it. */
    private val idle = object : Runnable {
        override fun run() {
            try {
                // CONNECTION keeps its own service running, so there is nothing to stop.
                if (_mode.value == PushMode.CONNECTION || inForeground()) return
                // Unlike a live call, this returns without rescheduling; idling waits for the next
                // idleSoon().
                if (WakeUp.busy) return
                val call = app.core.calls.state.value
                val group = app.core.groupCalls.state.value
                // Don't cut through a running call; check again later.
                if ((call != null && call.phase != CallPhase.Ended) || group?.live == true) {
                    // The finally block still releases the wake lock, so this recheck runs without
                    // one.
                    main.postDelayed(this, 30_000)
                    return
                }
                app.core.stop()
            } finally {
                val lock = idleLock
                // The lock is not reference counted, so one release drops it however many times it
                // was acquired.
                if (lock?.isHeld == true) lock.release()
            }
        }
    }

    /** Wait [delayMs], then let the process idle; a wake lock covers the wait. */
    fun idleSoon(delayMs: Long = IDLE_AFTER_MS) {
        // Only one idle run is pending at a time; each call restarts the delay.
        main.removeCallbacks(idle)
        // In CONNECTION the idle run returns at once, so no wake lock is taken.
        if (::app.isInitialized && _mode.value != PushMode.CONNECTION) {
            try {
                // One lock is created lazily and reused across calls.
                val lock = idleLock
                    ?: app.getSystemService(PowerManager::class.java)
                        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "QChat:idle")
                        .also { it.setReferenceCounted(false); idleLock = it }
                // Covers the delay plus a short margin.
                lock.acquire(2_000 + delayMs)
            } catch (_: Throwable) {}
        }
        main.postDelayed(idle, delayMs)
    }

    private fun inForeground(): Boolean =
        ProcessLifecycleOwner.get().lifecycle.currentState
            .isAtLeast(Lifecycle.State.STARTED)

    private const val PREFS = "qchat_push"
    private const val K_SENT = "server_token"
    /** FCM has, at least once, delivered a real token on this installation. */
    private const val K_FCM_WORKED = "fcm_worked"
}
