/*
 * After the ring timeout, ends a still-current outgoing call that was never answered as no-answer,
 * with a normal hangup.
 */
package im.qchat.app.call

import im.qchat.core.CallOutcome
import im.qchat.core.HangupReason
import kotlinx.coroutines.delay

internal suspend fun CallManager.startOutgoingTimeout(s: CallManager.Session) {
    delay(CallManager.RING_TIMEOUT_MS)
    if (session === s && !s.answered) {
        end(s, "No answer", hangup = HangupReason.NORMAL, outcome = CallOutcome.NO_ANSWER)
    }
}
