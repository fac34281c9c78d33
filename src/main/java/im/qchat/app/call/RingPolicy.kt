/*
 * Decides whether an incoming call may ring under Do Not Disturb. The Context overload reads the
 * interruption filter, the notification policy and the calls_incoming channel's bypass flag, falls
 * back to a default when a read fails, and hands the values to the pure overload.
 */
package im.qchat.app.call

import android.app.NotificationManager
import android.content.Context

object RingPolicy {
    fun shouldRing(context: Context): Boolean {
        // Without a NotificationManager nothing can be checked, so the call rings.
        val nm = context.getSystemService(NotificationManager::class.java) ?: return true
        val filter = runCatching { nm.currentInterruptionFilter }
            .getOrDefault(NotificationManager.INTERRUPTION_FILTER_ALL)
        val policy = runCatching { nm.notificationPolicy }.getOrNull()
        val bypass = runCatching {
            nm.getNotificationChannel("calls_incoming")?.canBypassDnd() == true
        }.getOrDefault(false)
        val callsAllowed = policy != null &&
            policy.priorityCategories and NotificationManager.Policy.PRIORITY_CATEGORY_CALLS != 0
        val callSenders = policy?.priorityCallSenders
            ?: NotificationManager.Policy.PRIORITY_SENDERS_STARRED
        return shouldRing(filter, callsAllowed, callSenders, bypass)
    }

    fun shouldRing(filter: Int, callsAllowed: Boolean, callSenders: Int, channelBypassesDnd: Boolean): Boolean =
        when (filter) {
            NotificationManager.INTERRUPTION_FILTER_ALL,
            NotificationManager.INTERRUPTION_FILTER_UNKNOWN -> true
            // Priority mode rings only if the channel bypasses DND, or if calls are a priority
            // category allowed from any sender, so a starred-only policy stays silent.
            NotificationManager.INTERRUPTION_FILTER_PRIORITY ->
                channelBypassesDnd ||
                    (callsAllowed &&
                        callSenders == NotificationManager.Policy.PRIORITY_SENDERS_ANY)
            else -> false
        }
}
