package im.qchat.app.notify

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.tasks.await

/**
 * Firebase Cloud Messaging, when the build carries a Firebase app and the phone has Play services.
 * Otherwise [available] is false and [Push] keeps its own connection.
 */
object Fcm {
    fun available(context: Context): Boolean = runCatching {
        FirebaseApp.getApps(context).isNotEmpty() &&
            GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
    }.getOrDefault(false)

    /** The registration token, or null when FCM can't give one. */
    suspend fun token(context: Context): String? {
        if (!available(context)) return null
        return runCatching {
            FirebaseMessaging.getInstance().isAutoInitEnabled = true
            FirebaseMessaging.getInstance().token.await()
        }.getOrNull()
    }

    /** Stops FCM delivering here: the token is dropped and not re-created on its own. */
    fun disable(context: Context) {
        if (FirebaseApp.getApps(context).isEmpty()) return
        runCatching {
            FirebaseMessaging.getInstance().isAutoInitEnabled = false
            FirebaseMessaging.getInstance().deleteToken()
        }
    }
}
