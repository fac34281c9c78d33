/*
 * Turns a licence end date into on-device reminders. schedule queues delayed WorkManager jobs that
 * run LicenceReminderWorker, and the worker calls post. Both share one preferences file: the
 * stored scheduled end decides whether schedule re-queues, and post drops jobs whose end no longer
 * matches it. Per-reminder fired flags keep each reminder to a single notification.
 */
package im.qchat.app.data

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import im.qchat.app.MainActivity
import im.qchat.app.R
import im.qchat.core.LicenceState
import im.qchat.core.License
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.TimeUnit

/**
 * Schedules + posts licence "ending soon" reminders entirely on-device. The app
 * computes the reminder walls itself from `validUntil`: a few days before the
 * paid end and on the end day.
 *
 * Scheduling is gated on the end date stored in [PREFS] so we don't re-queue on
 * every licence fetch, and re-queues when the end date changes.
 */
object LicenceReminders {
    private const val PREFS = "qchat_licence_prefs"
    private const val KEY_SCHEDULED = "scheduled_end"
    private const val TAG = "licence_reminder"

    /** Schedule the reminder walls for the current licence end date. */
    fun schedule(context: Context, l: License) {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Keeps the first ten characters, the leading yyyy-MM-dd part of a timestamp, which
        // LocalDate.parse below expects.
        val end = l.validUntil?.take(10)
        // Only ACTIVE licences get reminders. Other states map to null, which is stored as an
        // empty string and cancels any pending reminders.
        val scheduleEnd = if (l.state == LicenceState.ACTIVE) end else null
        // Returns only when the stored end matches. On first use with a non-active licence, the
        // stored null differs from the empty string, so the cancel below still runs once.
        if (sp.getString(KEY_SCHEDULED, null) == (scheduleEnd ?: "")) return

        val wm = WorkManager.getInstance(context)
        wm.cancelAllWorkByTag(TAG)
        // The new end is stored before parsing, so an unparseable date is also remembered and is
        // not retried on every fetch.
        sp.edit().putString(KEY_SCHEDULED, scheduleEnd ?: "").apply()
        val endDate = scheduleEnd?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: return

        // Queues reminders for three days before the end and for the end day itself, each at 10:00
        // local time.
        for (daysBefore in listOf(3L, 0L)) {
            val fire = endDate.minusDays(daysBefore).atTime(10, 0)
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
            val delay = fire - System.currentTimeMillis()
            // Reminder times that have already passed are skipped. For example, a fetch at noon on
            // the end day queues nothing.
            if (delay <= 0) continue
            val req = OneTimeWorkRequestBuilder<LicenceReminderWorker>()
                .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                .setInputData(workDataOf("end" to scheduleEnd, "before" to daysBefore))
                .addTag(TAG)
                .build()
            // The unique name combines end and offset, and KEEP leaves an already-pending
            // identical job in place.
            wm.enqueueUniqueWork("licence_reminder_${scheduleEnd}_$daysBefore", ExistingWorkPolicy.KEEP, req)
        }
    }

    /** Post one reminder, gated to fire each (end, before) wall at most once. */
    fun post(context: Context, end: String, before: Long) {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val firedKey = "fired_${end}_$before"
        if (sp.getBoolean(firedKey, false)) return
        // Drops jobs queued for an earlier end date that the cancel in schedule did not catch.
        if (sp.getString(KEY_SCHEDULED, null) != end) return
        @Suppress("InlinedApi")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
        ) return
        // The flag is written before posting, so a failed notify below is not retried.
        sp.edit().putBoolean(firedKey, true).apply()

        val nm = context.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "Licence", NotificationManager.IMPORTANCE_DEFAULT)
            .apply { description = "Reminders before your licence ends" })
        val body = if (before == 0L)
            "Your licence ends today. After 7 days of grace the app becomes read-only. Renew to keep sending."
        else
            "Your licence ends in $before days. Renew to keep sending messages and making calls."
        // All reminders share one request code and notification id, so a later reminder replaces
        // an earlier one.
        val open = PendingIntent.getActivity(
            context, CHANNEL.hashCode(),
            Intent(context, MainActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            ),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val n = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(0xFF0EA5E9.toInt())
            .setContentTitle("Q Chat licence")
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        runCatching { NotificationManagerCompat.from(context).notify(CHANNEL.hashCode(), n) }
    }

    const val CHANNEL = "licence"
}
