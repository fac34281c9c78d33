package im.qchat.app.notify

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Receives Firebase messages and wakes the app to collect what is waiting.
 */
class QFirebaseService : FirebaseMessagingService() {

    /**
     * Each new FCM token is handed to Push.
     */
    override fun onNewToken(token: String) = Push.onFcmToken(applicationContext, token)

    /**
     * The wake runs inline, holding this callback until it finishes or the limit passes.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        // If the wake does not finish in time, continue it later.
        if (!WakeUp.handle(applicationContext, WakeUp.Reason.PUSH, 8000)) {
            WakeUp.continueLater(applicationContext)
        }
    }
}
