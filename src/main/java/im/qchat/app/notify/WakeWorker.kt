/*
 * Runs WakeUp.handle with the push reason and a 30-second budget inside WorkManager, on the IO
 * dispatcher because handle blocks. Its result is ignored, so the work always reports success.
 * When expedited work runs in the foreground, getForegroundInfo supplies a silent,
 * minimum-priority notification on the connection channel.
 */
package im.qchat.app.notify

import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import im.qchat.app.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs a push wake-up from WorkManager. It never reschedules itself.
 */
class WakeWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        WakeUp.handle(applicationContext, WakeUp.Reason.PUSH, timeoutMs = 30_000)
        Result.success()
    }

    /**
     * Expedited work may run in the foreground; this supplies its notification.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        // The channel must exist before a notification can be posted to it.
        Notifier.ensureChannels(applicationContext)
        val n = NotificationCompat.Builder(applicationContext, ConnectionService.CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Checking for messages")
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setSilent(true)
            .build()
        // Android Q and later take a foreground service type, here data sync.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(ID, n, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ForegroundInfo(ID, n)
        }
    }

    private companion object { const val ID = 4102 }
}
