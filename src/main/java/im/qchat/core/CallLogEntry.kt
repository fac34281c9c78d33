/*
 * Mutable call record with unsigned start time and duration, and missed kept as its own flag
 * beside the outcome.
 */
package im.qchat.core

/**
 * One call-history row.
 */
data class CallLogEntry(
    var id: Long,
    var peer: ByteArray,
    var callId: kotlin.ULong,
    var video: Boolean,
    var outgoing: Boolean,
    var startedAt: kotlin.ULong,
    var durationSecs: kotlin.UInt,
    var missed: Boolean,
    var outcome: CallOutcome
) {
    companion object
}
