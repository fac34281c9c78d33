/*
 * Schedules one-shot alarms 15 minutes of elapsed time ahead that wake the device and broadcast to
 * WatchdogReceiver. Another alarm must be scheduled after each one fires.
 */
package im.qchat.app.notify

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock

/**
 * Periodic alarm that re-checks the connection and pending messages.
 */
object Watchdog {
    private const val INTERVAL_MS = 15 * 60 * 1000L

    /**
     * Every call builds the same request code and intent, so cancel matches the alarm set by
     * schedule, and a new schedule replaces the pending one.
     */
    private fun intent(context: Context): PendingIntent = PendingIntent.getBroadcast(
        context, 0,
        Intent(context, WatchdogReceiver::class.java),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    fun schedule(context: Context) {
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        am.setAndAllowWhileIdle(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + INTERVAL_MS,
            intent(context),
        )
    }

    fun cancel(context: Context) {
        context.getSystemService(AlarmManager::class.java)?.cancel(intent(context))
    }
}
