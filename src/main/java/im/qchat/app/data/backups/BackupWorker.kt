/*
 * Runs a backup as a WorkManager coroutine job. doWork checks its preconditions in order, promotes
 * the job to the foreground with a silent notification, then calls the backup API and turns the
 * outcome into a WorkManager result. foregroundInfo builds the channel and notification and is
 * shared by doWork and getForegroundInfo, so both use the same notification ID.
 */
package im.qchat.app.data.backups

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import im.qchat.app.QChatApp
import im.qchat.app.R

// Background backup run. Does nothing unless there is an account, an enabled
// destination and a backup key; failures other than BackupException are
// retried a limited number of times.
class BackupWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val core = (applicationContext as QChatApp).core
        if (!core.hasAccount) return Result.success()
        val settings = PrefsBackupSettingsStore(applicationContext).load()
        if (!settings.anyDestination) return Result.success()
        val api = core.backups
        // A status call that throws counts as having no key, so the run ends in success and is not
        // retried.
        val hasKey = try {
            api.status().hasKey
        } catch (_: Throwable) {
            false
        }
        if (!hasKey) return Result.success()
        try {
            setForeground(foregroundInfo())
        } catch (_: Throwable) {
            // Running in the foreground is best-effort; the backup runs either way.
        }
        try {
            api.backUp(settings)
        } catch (_: BackupException) {
            return Result.success()
        } catch (_: Throwable) {
            // runAttemptCount starts at 0, so attempts 0, 1 and 2 ask for a retry and the fourth
            // failing attempt ends in failure.
            return if (runAttemptCount < 3) Result.retry() else Result.failure()
        }
        return Result.success()
    }

    override suspend fun getForegroundInfo(): ForegroundInfo = foregroundInfo()

    private fun foregroundInfo(): ForegroundInfo {
        val manager =
            applicationContext.getSystemService(NotificationManager::class.java)
        // Creating a channel whose ID already exists does not add a second channel, so this is
        // safe to repeat on every call.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "Backups", NotificationManager.IMPORTANCE_MIN),
        )
        val notification = NotificationCompat.Builder(applicationContext, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Backing up your chats")
            .setContentText("Encrypted on this phone")
            .setOngoing(true)
            .setSilent(true)
            .setProgress(0, 0, true)
            .build()
        // From Android Q the data-sync service type is passed, and older releases use the
        // constructor without a type.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            )
        } else {
            ForegroundInfo(NOTIFICATION_ID, notification)
        }
    }

    companion object {
        const val CHANNEL = "backups"
        const val NOTIFICATION_ID = 4101
    }
}
