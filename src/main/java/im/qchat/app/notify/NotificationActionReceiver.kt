package im.qchat.app.notify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.workDataOf

/**
 * Takes a reply or mark-read tapped on a message notification and hands it to
 * [NotificationActionWorker], which may outlive this broadcast.
 */
class NotificationActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val key = intent.getStringExtra(NotificationActions.EXTRA_KEY) ?: return
        val text = when (intent.action) {
            NotificationActions.ACTION_REPLY ->
                RemoteInput.getResultsFromIntent(intent)?.getCharSequence(NotificationActions.KEY_REPLY)
                    ?.toString()?.takeIf { it.isNotBlank() } ?: return
            NotificationActions.ACTION_READ -> null
            else -> return
        }
        val request = OneTimeWorkRequestBuilder<NotificationActionWorker>()
            .setInputData(workDataOf(NotificationActionWorker.KEY to key, NotificationActionWorker.TEXT to text))
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .build()
        WorkManager.getInstance(context).enqueue(request)
    }
}
