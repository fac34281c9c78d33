/*
 * Defines a closed set of call events that a when expression can match exhaustively without an
 * else branch. StartTapped, JoinTapped and Ringing carry the group id and video flag, while
 * RingingStopped, Joined, Left and CallEnded identify the call by callId alone. The media events
 * and Cleared are payload-free singletons.
 */
package im.qchat.app.call

import im.qchat.core.CallEndReason
import im.qchat.core.RingStop

sealed interface GroupCallAction {
    // UI-originated input
    data class StartTapped(val groupId: String, val video: Boolean) : GroupCallAction
    data class JoinTapped(val groupId: String, val callId: String, val video: Boolean) : GroupCallAction

    // runtime-originated
    data class Ringing(val groupId: String, val callId: String, val video: Boolean, val caller: String) : GroupCallAction
    data class RingingStopped(val callId: String, val why: RingStop) : GroupCallAction
    data class Started(val groupId: String, val callId: String) : GroupCallAction
    data class Joined(val callId: String) : GroupCallAction
    data class Left(val callId: String, val reason: CallEndReason) : GroupCallAction
    data class CallEnded(val callId: String) : GroupCallAction
    /**
     * Failed holds only text, with no callId to tie it to a call.
     */
    data class Failed(val text: String) : GroupCallAction
    data object MediaConnected : GroupCallAction
    data object MediaReconnecting : GroupCallAction
    data object MediaReconnected : GroupCallAction
    data object Cleared : GroupCallAction
}
