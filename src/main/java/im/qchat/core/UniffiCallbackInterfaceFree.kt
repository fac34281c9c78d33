/*
 * JNA callback shape that receives one handle and returns nothing.
 */
package im.qchat.core

internal interface UniffiCallbackInterfaceFree : com.sun.jna.Callback {
    fun callback(`handle`: Long,)
}
