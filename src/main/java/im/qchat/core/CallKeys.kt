/*
 * Mutable record of one send key and a list of receive keys, tagged by call id and epoch.
 */
package im.qchat.core

data class CallKeys(
    var callId: ByteArray,
    var epoch: kotlin.ULong,
    var send: SenderKey,
    var receive: List<ReceiveKey>
) {
    companion object
}
