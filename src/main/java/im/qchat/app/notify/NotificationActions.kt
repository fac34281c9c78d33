package im.qchat.app.notify

import android.content.Context
import android.content.Intent

/**
 * The quick actions a message notification offers: replying or marking it read, without opening the app.
 */
object NotificationActions {
    const val ACTION_REPLY = "im.qchat.app.notify.REPLY"
    const val ACTION_READ = "im.qchat.app.notify.MARK_READ"

    const val EXTRA_KEY = "im.qchat.app.notify.CHAT"

    /** The key under which the reply text is returned. */
    const val KEY_REPLY = "reply_text"

    /**
     * Each action targets NotificationActionReceiver explicitly, with the chat key carried under
     * EXTRA_KEY.
     */
    fun intent(context: Context, action: String, key: String) =
        Intent(context, NotificationActionReceiver::class.java).setAction(action).putExtra(EXTRA_KEY, key)
}
