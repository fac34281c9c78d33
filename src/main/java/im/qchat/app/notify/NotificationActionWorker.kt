package im.qchat.app.notify

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import im.qchat.app.QChatApp
import im.qchat.app.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Performs a notification action — sending a reply or marking a conversation read — that the user issued
 * without opening the app.
 */
class NotificationActionWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // A missing chat key cannot be acted on, so finish as success rather than have the request
        // retried.
        val key = inputData.getString(KEY) ?: return@withContext Result.success()
        val text = inputData.getString(TEXT)
        val app = applicationContext as QChatApp
        // If the core cannot be obtained, end quietly instead of throwing.
        val core = runCatching { app.core }.getOrNull() ?: return@withContext Result.success()

        // Not signed in: there is nothing to send.
        if (!core.hasAccount) return@withContext Result.success()

        // Started before the try, so the idle release in finally runs only after start.
        core.start()
        val chat = NotifyChat.of(key)

        // This wake exists only to carry out the action, so let the connection go again once it is done.
        try {
            // Send the reply first; if that fails, update the notification without the text and stop.
            val ok = if (text != null) runCatching { core.client.sendTextTo(chat.id, text, null) }.isSuccess else true
            // A failed send still returns success, so the reply is never retried; the notification
            // is updated without the text.
            if (!ok) {
                core.notifier.replied(key, null)
                return@withContext Result.success()
            }

            // A failure to mark the conversation read does not stop the action.
            runCatching { core.client.markConversationRead(chat.id) }

            // Only now, with the action carried out, update the notification.
            if (text != null) core.notifier.replied(key, text) else core.clearNotification(key)

            // Sync now; a failure is ignored.
            runCatching { core.client.syncNow(15000u) }

            // Give the resulting notifications a moment to be posted.
            core.awaitNotifications(3000)

            Result.success()
        } finally {
            // Release the connection unless it is the push mode itself or the app is in the foreground.
            if (Push.mode.value != PushMode.CONNECTION && !Foreground.visible) Push.idleSoon()
        }
    }

    /** The notification shown while this worker runs in the foreground. */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        val ctx = applicationContext
        // The builder names the "connection" channel, which must exist before this notification is
        // posted.
        Notifier.ensureChannels(ctx)
        val notification = NotificationCompat.Builder(ctx, ConnectionService.CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Sending")
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setSilent(true)
            .build()
        // Foreground service types start at API 29; older versions use the untyped constructor.
        return if (Build.VERSION.SDK_INT >= 29) {
            ForegroundInfo(ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ForegroundInfo(ID, notification)
        }
    }

    companion object {
        private const val ID = 0x1008
        /**
         * Input data keys; KEY holds the chat key that NotifyChat.of parses.
         */
        const val KEY = "chat"
        const val TEXT = "text"
    }
}
