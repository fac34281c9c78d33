package im.qchat.app.notify

import android.content.Context
import android.os.PowerManager
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import im.qchat.app.QChatApp
import kotlinx.coroutines.runBlocking
import java.util.concurrent.atomic.AtomicInteger

/**
 * The single wake path used by push, the watchdog and network changes.
 *
 * All paths share one implementation: ensure the client is running, make
 * best-effort sync progress, then wait for queued notifications via
 * [im.qchat.app.data.Core.awaitNotifications].
 */
object WakeUp {
    enum class Reason { PUSH, WATCHDOG, NETWORK }

    /** A wake-up is in flight. */
    private val running = AtomicInteger(0)
    val busy: Boolean get() = running.get() > 0

    /**
     * Returns true when there is no account or the core fails to start; otherwise returns whether
     * the sync succeeded.
     */
    fun handle(context: Context, reason: Reason, timeoutMs: Long): Boolean {
        val app = context.applicationContext as QChatApp
        // No account: nothing to do.
        val core = try {
            val c = app.core
            if (!c.hasAccount) return true
            c
        } catch (_: Throwable) {
            // The core could not initialize, so we cannot check the account or
            // sync. A push still announces activity.
            if (reason == Reason.PUSH) Notifier.postGeneric(app)
            return true
        }

        // The deadline is fixed before reconnecting and syncing, so time spent there shrinks the
        // later listen budget.
        val deadline = System.currentTimeMillis() + timeoutMs
        // Hold a wake lock across both the sync and the wait so the CPU stays
        // awake until the notification is posted.
        val pm = app.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "QChat:wake")
            .apply { setReferenceCounted(false); acquire(timeoutMs + 5_000) }
        // busy stays true from here until finally, covering reconnect, sync and the wait.
        running.incrementAndGet()
        try {
            val started = core.start()
            // The core was already running but its sync stream may have died.
            if (!started) when (reason) {
                // A push while visible keeps a live stream; in the background the stream is always
                // rebuilt.
                Reason.PUSH -> if (Foreground.visible) core.client.reconnectIfDead() else core.client.reconnect()
                Reason.WATCHDOG -> core.client.reconnectIfDead()
                Reason.NETWORK -> core.client.reconnect()
            }

            // Give the sync request a short real deadline, then spend the
            // remaining bounded budget waiting for notifications.
            return runBlocking {
                // Example: 8_000 gives 6_500 ms for sync, 30_000 gives 28_500; anything under
                // 2_500 is floored at 1_000.
                val syncBudget = (timeoutMs - 1_500).coerceAtLeast(1_000)
                val synced = runCatching {
                    core.client.syncNow(syncBudget.toInt().toUInt())
                }.getOrDefault(false)
                // Example: with 8_000 and a 2_000 ms sync, about 6_000 ms remain; never less than
                // 1 s, even past the deadline.
                val listenBudget = (deadline - System.currentTimeMillis()).coerceAtLeast(1_000)
                core.awaitNotifications(listenBudget)
                synced
            }
        } finally {
            running.decrementAndGet()
            // The stream owns the process in connection mode; otherwise go
            // idle after this wake-up.
            if (Push.mode.value != PushMode.CONNECTION) {
                // Runs in finally, so going idle also follows a failed or throwing wake-up.
                Push.idleSoon(0L)
            }
            wl.release()
        }
    }

    /**
     * Hand remaining work to WorkManager.
     */
    fun continueLater(context: Context) {
        val req = OneTimeWorkRequest.Builder(WakeWorker::class.java)
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST).build()
        runCatching {
            WorkManager.getInstance(context).enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.KEEP, req)
        }
    }

    private const val WORK_NAME = "wake-up"
}
