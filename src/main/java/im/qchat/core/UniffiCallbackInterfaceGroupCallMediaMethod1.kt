/*
 * JNA callback shape: handle, keys buffer, out-return pointer and call status; returns nothing.
 */
package im.qchat.core

import com.sun.jna.Pointer

internal interface UniffiCallbackInterfaceGroupCallMediaMethod1 : com.sun.jna.Callback {
    fun callback(`uniffiHandle`: Long,`keys`: RustBuffer.ByValue,`uniffiOutReturn`: Pointer,uniffiCallStatus: UniffiRustCallStatus,)
}
