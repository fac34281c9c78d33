package im.qchat.app.notify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Fires on the [Watchdog] alarm, but acts only in connection mode: it
 * reschedules itself, restarts the connection service and runs a bounded sync.
 */
class WatchdogReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Only the connection mode uses the watchdog.
        if (Push.mode.value != PushMode.CONNECTION) return
        // Re-armed before any work, so a failing sync still leaves the next alarm set.
        Watchdog.schedule(context)
        // Self-heal the connection process: a killed service is restarted here.
        ConnectionService.start(context)
        // goAsync keeps the broadcast open until finish; the 8 s budget keeps the work short.
        val pending = goAsync()
        // Runs off the main thread so the receiver isn't blocked.
        Thread({
            try {
                WakeUp.handle(context, WakeUp.Reason.WATCHDOG, timeoutMs = 8_000)
            } finally {
                // In finally, so the broadcast is completed even if handle throws.
                pending.finish()
            }
        }, "qchat-watchdog").start()
    }
}
