package im.qchat.app.notify

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

/** Whether ringing calls may take over the screen, and the system page that allows it (API 34+). */
object FullScreenCalls {
    fun allowed(context: Context): Boolean =
        Build.VERSION.SDK_INT < 34 ||
            context.getSystemService(NotificationManager::class.java)?.canUseFullScreenIntent() != false

    fun request(context: Context) {
        if (Build.VERSION.SDK_INT < 34) return
        val intent = Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.parse("package:" + context.packageName))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // A phone without the page falls back to the app's notification settings.
        runCatching { context.startActivity(intent) }.onFailure { Channels.openSystemSettings(context) }
    }
}
