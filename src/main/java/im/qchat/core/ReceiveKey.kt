/*
 * Pairs a leaf and epoch with key, account and device data; ByteArray fields compare by reference.
 */
package im.qchat.core

data class ReceiveKey (
    var `leaf`: kotlin.UInt, 
    var `epoch`: kotlin.ULong, 
    var `baseKey`: kotlin.ByteArray, 
    var `account`: kotlin.ByteArray, 
    var `deviceNo`: kotlin.UShort, 
    var `muted`: kotlin.Boolean
) {
    companion object
}
