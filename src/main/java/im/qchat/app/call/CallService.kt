package im.qchat.app.call

import android.Manifest
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import im.qchat.app.QChatApp

/** Foreground service for a live one-to-one call. Shows the ongoing-call notification
 *  and adds the camera type only when the camera is on and its permission is granted. */
class CallService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val call = (application as QChatApp).core.calls.state.value
        // With no live call, promote only to stop at once (a foreground start must), and ask not
        // to be restarted.
        if (call == null || call.phase == CallPhase.Ended) {
            runCatching { ServiceCompat.startForeground(this, CallNotifications.ID_ONGOING, CallNotifications.noCall(this), ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL) }
            stopSelf(); return START_NOT_STICKY
        }
        val note = CallNotifications.ongoing(this, call)
        // A null intent falls back to the call's camera state.
        val camera = intent?.getBooleanExtra(EXTRA_CAMERA, false) ?: call.cameraOn
        val types = when {
            Build.VERSION.SDK_INT >= 30 -> {
                var t = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
                // Starting with an ungranted type can throw, so the camera needs its permission.
                if (camera && granted(Manifest.permission.CAMERA)) t = t or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                t
            }
            Build.VERSION.SDK_INT >= 29 -> ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
            else -> 0
        }
        try {
            ServiceCompat.startForeground(this, CallNotifications.ID_ONGOING, note, types)
        } catch (e: Exception) {
            // Retry with the microphone type and the plain notification; a second failure is ignored.
            val base = if (Build.VERSION.SDK_INT >= 30) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0
            runCatching {
                ServiceCompat.startForeground(this, CallNotifications.ID_ONGOING, CallNotifications.ongoing(this, call, styled = false), base)
            }
        }
        return START_NOT_STICKY
    }

    private fun granted(p: String) =
        ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED

    companion object {
        /** Intent extra carrying the camera-on flag. */
        private const val EXTRA_CAMERA = "camera"

        /** Starts the service for the live call; [camera] asks for the camera type. A failed start is ignored. */
        fun start(context: Context, camera: Boolean) {
            runCatching {
                val intent = Intent(context, CallService::class.java).putExtra(EXTRA_CAMERA, camera)
                ContextCompat.startForegroundService(context, intent)
            }
        }

        /** Re-posts the ongoing notification after the call changed. */
        fun update(context: Context) {
            val call = (context.applicationContext as QChatApp).core.calls.state.value ?: return
            // Nothing is posted while ringing or once ended.
            if (call.phase == CallPhase.Incoming || call.phase == CallPhase.Ended) return
            if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(
                    context, Manifest.permission.POST_NOTIFICATIONS,
                ) != PackageManager.PERMISSION_GRANTED
            ) return
            val mgr = NotificationManagerCompat.from(context)
            runCatching { mgr.notify(CallNotifications.ID_ONGOING, CallNotifications.ongoing(context, call)) }
                .onFailure { runCatching { mgr.notify(CallNotifications.ID_ONGOING, CallNotifications.ongoing(context, call, styled = false)) } }
        }

        fun stop(context: Context) {
            runCatching { context.stopService(Intent(context, CallService::class.java)) }
        }
    }
}
