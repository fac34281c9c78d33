/*
 * Foreground service that keeps an incoming-call notification up while a one-to-one call is
 * Incoming or a group call is Ringing. start and stop swallow any failure from the framework. Each
 * start command rebuilds the notification from the app core's current call state and prefers the
 * one-to-one call when both are active. It returns START_NOT_STICKY, so the system does not
 * restart the service.
 */
package im.qchat.app.call

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import im.qchat.app.QChatApp

class RingService : Service() {
    companion object {
        fun start(context: Context) {
            runCatching {
                ContextCompat.startForegroundService(
                    context,
                    Intent(context, RingService::class.java),
                )
            }
        }

        fun stop(context: Context) {
            runCatching {
                context.stopService(Intent(context, RingService::class.java))
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val core = (application as QChatApp).core
        val oneToOne = core.calls.state.value?.takeIf { it.phase == CallPhase.Incoming }
        val group = core.groupCalls.state.value?.takeIf { it.phase == GroupPhase.Ringing }
        val (id, notifications) = when {
            oneToOne != null -> CallNotifications.ID_INCOMING to CallNotifications.incoming(this, oneToOne)
            group != null -> GroupCallNotifications.ID_INCOMING to GroupCallNotifications.incoming(this, group)
            else -> {
                // Nothing is ringing: the service promotes itself only to stop, as a foreground
                // start must.
                runCatching { ServiceCompat.startForeground(this, CallNotifications.ID_INCOMING, CallNotifications.noCall(this), ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL) }
                stopSelf()
                return START_NOT_STICKY
            }
        }
        // The incoming builders give a full notification, which may be null, and a function that
        // builds a minimal fallback.
        val (full, minimal) = notifications
        // The phone-call service type is passed only from Android Q onward, and earlier versions
        // get 0.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
        } else {
            0
        }
        // The full notification is tried first; if it is null or startForeground throws, the
        // minimal one is tried, and the service stops itself only if that also fails.
        val promoted = full != null && runCatching {
            ServiceCompat.startForeground(this, id, full, type)
        }.isSuccess
        if (!promoted && runCatching {
                ServiceCompat.startForeground(this, id, minimal(), type)
            }.isFailure
        ) {
            stopSelf()
        }
        return START_NOT_STICKY
    }
}
