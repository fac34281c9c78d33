/*
 * Turns call notification button broadcasts into call operations on the app's shared Core, sending
 * one-to-one actions to calls and group actions to groupCalls.
 */
package im.qchat.app.call

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import im.qchat.app.QChatApp

/** Handles call notification action buttons (mute, decline, hang up) by
 *  routing them to Core. */
class CallActionReceiver : BroadcastReceiver() {
    /**
     * The intent action string picks the operation; group hang-up maps to leaving the group call.
     */
    companion object {
        const val ACTION_MUTE = "im.qchat.app.call.MUTE"
        const val ACTION_DECLINE = "im.qchat.app.call.DECLINE"
        const val ACTION_HANGUP = "im.qchat.app.call.HANGUP"
        const val ACTION_GROUP_DECLINE = "im.qchat.app.call.GROUP_DECLINE"
        const val ACTION_GROUP_HANGUP = "im.qchat.app.call.GROUP_HANGUP"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Reaches Core through the application object; if nothing has used core yet, this access
        // creates it.
        val core = (context.applicationContext as QChatApp).core
        // Any other action, including null, does nothing.
        when (intent.action) {
            ACTION_MUTE -> core.calls.toggleMute()
            ACTION_DECLINE -> core.calls.decline()
            ACTION_HANGUP -> core.calls.hangup()
            ACTION_GROUP_DECLINE -> core.groupCalls.decline()
            ACTION_GROUP_HANGUP -> core.groupCalls.leave()
        }
    }
}
