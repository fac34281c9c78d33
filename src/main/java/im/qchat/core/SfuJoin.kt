package im.qchat.core

/**
 * Parameters for joining a group call through an SFU: the host connects
 * `url` with `token`, uses `turn` if present, and requests video only
 * when `video` is true.
 */
data class SfuJoin (
    var `groupId`: ByteArray, 
    var `callId`: ByteArray, 
    var `url`: kotlin.String, 
    var `token`: kotlin.String, 
    var `maxParticipants`: kotlin.UInt, 
    var `turn`: TurnCredentials?, 
    var `video`: kotlin.Boolean
) {
    /**
     * `groupId` and `callId` are ByteArrays, so generated equality compares them by reference.
     */
    companion object
}
