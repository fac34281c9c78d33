/*
 * Holds four mutable unsigned 64-bit counters, which can be copied and compared as a data class.
 */
package im.qchat.core

public data class FrameCryptoStats (
    public var encrypted: kotlin.ULong,
    public var decrypted: kotlin.ULong,
    public var failed: kotlin.ULong,
    public var noKey: kotlin.ULong
) {
    public companion object
}
