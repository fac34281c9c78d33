/*
 * Holds a group call record as mutable fields; equals compares its groupId and callId arrays by
 * reference, not by content.
 */
package im.qchat.core

data class GroupCallRecord(
    var id: Long,
    var groupId: ByteArray,
    var callId: ByteArray,
    var video: Boolean,
    var outgoing: Boolean,
    var joined: Boolean,
    var startedAt: ULong,
    var durationSecs: UInt,
    var participants: UInt,
) {
    companion object
}
