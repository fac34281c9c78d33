package im.qchat.core

/**
 * The sender's key-derivation state for one SenderKey epoch.
 */
data class SenderKey (
    var `epoch`: kotlin.ULong, 
    var `leaf`: kotlin.UInt, 
    var `baseKey`: ByteArray
) {
    /**
     * `baseKey` is a ByteArray, so generated equality compares it by reference.
     */
    companion object
}
