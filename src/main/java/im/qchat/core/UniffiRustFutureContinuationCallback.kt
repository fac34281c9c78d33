/*
 * JNA callback shape receiving a Long handle and a poll-result byte.
 */
package im.qchat.core

internal interface UniffiRustFutureContinuationCallback : com.sun.jna.Callback {
    fun callback(`data`: Long,`pollResult`: Byte,)
}
