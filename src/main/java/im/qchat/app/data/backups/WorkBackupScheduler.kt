/*
 * Schedules or cancels one periodic WorkManager job that runs BackupWorker from the given backup
 * settings. Manual frequency or no destination cancels the job. Otherwise the job repeats every
 * frequency.days days, waits for the network, charger and battery conditions, and first runs at
 * the next 3:00 local time. It is enqueued under the fixed WORK_NAME, so each call replaces the
 * earlier request.
 */
package im.qchat.app.data.backups

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.Calendar
import java.util.concurrent.TimeUnit

class WorkBackupScheduler(private val context: Context) : BackupScheduler {

    override fun schedule(settings: BackupSettings) {
        val wm = WorkManager.getInstance(context)
        // Cancelling by unique name clears any job left from earlier settings, so switching to
        // manual or removing every destination stops future runs.
        if (settings.frequency == BackupFrequency.Manual || !settings.anyDestination) {
            wm.cancelUniqueWork(WORK_NAME)
            return
        }
        val constraints = Constraints.Builder()
            // Backups with media wait for an unmetered network.
            .setRequiredNetworkType(
                if (settings.includeMedia) NetworkType.UNMETERED else NetworkType.CONNECTED,
            )
            // Backups with media also wait for the charger.
            .setRequiresCharging(settings.includeMedia)
            .setRequiresBatteryNotLow(true)
            .build()

        // The repeat interval comes straight from the frequency, so a 7-day setting gives one run
        // per 7 days after the initial delay.
        val req = PeriodicWorkRequestBuilder<BackupWorker>(settings.frequency.days, TimeUnit.DAYS)
            .setConstraints(constraints)
            .setInitialDelay(untilNight(System.currentTimeMillis()), TimeUnit.MILLISECONDS)
            .build()

        // UPDATE keeps a single job under WORK_NAME and applies the new interval and constraints
        // to it instead of queuing a second one.
        wm.enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE, req)
    }

    companion object {
        const val WORK_NAME = "backup"

        /** Milliseconds from [now] until the next [hour]:00 local time. */
        fun untilNight(now: Long, hour: Int = 3): Long {
            val next = Calendar.getInstance().apply {
                timeInMillis = now
                set(Calendar.HOUR_OF_DAY, hour)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
                // The equality case also rolls over: at 02:00 the delay is 1 hour, but at exactly
                // 03:00:00.000 it is the next day's 03:00, about 24 hours.
                if (timeInMillis <= now) add(Calendar.DAY_OF_YEAR, 1)
            }
            return next.timeInMillis - now
        }
    }
}
