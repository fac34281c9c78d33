/*
 * Each signaling command is a subclass of this sealed class, so a Kotlin when expression over a
 * CallSignal can be checked for covering every kind, and every variant carries the callId it
 * belongs to.
 */
package im.qchat.core

/** A call signaling command the engine emits for a platform to deliver. */
sealed class CallSignal {
    data class Offer(val callId: ULong, val video: Boolean, val sdp: String) : CallSignal() {
        companion object
    }

    data class Answer(val callId: ULong, val sdp: String) : CallSignal() {
        companion object
    }

    /**
     * Candidates are a list, so one Ice command can carry several at once.
     */
    data class Ice(val callId: ULong, val candidates: List<String>) : CallSignal() {
        companion object
    }

    data class Hangup(val callId: ULong, val reason: HangupReason) : CallSignal() {
        companion object
    }

    data class Busy(val callId: ULong) : CallSignal() {
        companion object
    }

    data class Renegotiate(val callId: ULong, val answer: Boolean, val video: Boolean, val sdp: String) : CallSignal() {
        companion object
    }

    companion object
}
