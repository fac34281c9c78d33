/*
 * JNA callback shape that takes a handle and returns another Long.
 */
package im.qchat.core

internal interface UniffiCallbackInterfaceClone : com.sun.jna.Callback {
    fun callback(`handle`: Long,): Long
}
