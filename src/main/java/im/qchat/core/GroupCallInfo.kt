/*
 * Holds one group call's details as a data class with mutable properties.
 */
package im.qchat.core

/**
 * Generated equals and hashCode treat the ByteArray fields by reference, not content.
 */
data class GroupCallInfo (
    var `groupId`: kotlin.ByteArray, 
    var `callId`: kotlin.ByteArray, 
    var `video`: kotlin.Boolean, 
    var `startedAtMs`: kotlin.ULong, 
    var `startedBy`: kotlin.ByteArray, 
    var `participants`: kotlin.UInt, 
    var `maxParticipants`: kotlin.UInt, 
    var `phase`: CallPhase, 
    var `ringing`: kotlin.Boolean, 
    var `onOtherDevice`: kotlin.Boolean
) {
    companion object
}
