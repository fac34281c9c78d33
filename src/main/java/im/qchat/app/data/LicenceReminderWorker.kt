/*
 * Runs when a delay queued by LicenceReminders.schedule elapses and hands its stored end date and
 * day offset to LicenceReminders.post.
 */
package im.qchat.app.data

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** Fires a scheduled licence-reminder notification, then exits. */
class LicenceReminderWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // Work without an end date still reports success, so WorkManager does not retry it.
        val end = inputData.getString("end") ?: return Result.success()
        LicenceReminders.post(applicationContext, end, inputData.getLong("before", 0))
        return Result.success()
    }
}
