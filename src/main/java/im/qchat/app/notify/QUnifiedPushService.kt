package im.qchat.app.notify

import org.unifiedpush.android.connector.FailedReason
import org.unifiedpush.android.connector.PushService
import org.unifiedpush.android.connector.data.PushEndpoint
import org.unifiedpush.android.connector.data.PushMessage

/**
 * Receives UnifiedPush messages and endpoint updates.
 */
class QUnifiedPushService : PushService() {

    /**
     * Only the endpoint URL is passed on; the instance name is ignored.
     */
    override fun onNewEndpoint(endpoint: PushEndpoint, instance: String) =
        Push.onUnifiedPushEndpoint(applicationContext, endpoint.url)

    override fun onMessage(message: PushMessage, instance: String) {
        // Handle the wake on its own thread so this callback returns at once; if it does not finish in
        // time, continue it later.
        val ctx = applicationContext
        // ctx is read before the thread starts, so the thread holds the application context, not
        // the service.
        Thread({
            if (!WakeUp.handle(ctx, WakeUp.Reason.PUSH, 8000)) WakeUp.continueLater(ctx)
        }, "qchat-wake").start()
    }

    /**
     * A failed registration and an unregistration both go to the same handler, so Push treats them
     * alike.
     */
    override fun onRegistrationFailed(reason: FailedReason, instance: String) = Push.onUnifiedPushFailed(applicationContext)

    override fun onUnregistered(instance: String) = Push.onUnifiedPushFailed(applicationContext)
}
