/*
 * After the ring timeout, ends a still-ringing incoming call as missed, unless the session changed
 * or left the Incoming phase.
 */
package im.qchat.app.call

import im.qchat.core.CallOutcome
import kotlinx.coroutines.delay

internal suspend fun CallManager.startIncomingTimeout(s: CallManager.Session) {
    delay(CallManager.RING_TIMEOUT_MS)
    if (session === s && phase(s) == CallPhase.Incoming) {
        end(s, "Missed call", hangup = null, outcome = CallOutcome.MISSED)
    }
}
