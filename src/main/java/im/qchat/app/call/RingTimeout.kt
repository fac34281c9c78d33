/*
 * Waits 47 seconds after a group ring begins. If that same call is still ringing, it stops the
 * ringer, disconnects tc as missed and reports a timeout.
 */
package im.qchat.app.call

import android.telecom.DisconnectCause
import im.qchat.app.ui.hex
import im.qchat.core.GroupCallEvent
import im.qchat.core.RingStop
import kotlinx.coroutines.delay

/** Stops a group ring that is still unanswered after 47 seconds. */
internal suspend fun GroupCallManager.ringTimeout(e: GroupCallEvent.Ringing) {
    delay(47_000L)
    val cur = _state.value
    // The callId check leaves alone a ring that was answered, declined or replaced by another
    // call.
    if (cur?.phase == GroupPhase.Ringing &&
        cur.callId == e.callId.hex()
    ) {
        stopRinging()
        tc?.disconnect(DisconnectCause.MISSED)
        tc = null
        dispatch(GroupCallAction.RingingStopped(e.callId.hex(), RingStop.TIMEOUT))
    }
}
