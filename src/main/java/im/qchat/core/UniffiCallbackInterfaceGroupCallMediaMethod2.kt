/*
 * JNA callback shape: handle, callId buffer, out-return pointer and call status; returns nothing.
 */
package im.qchat.core

import com.sun.jna.Pointer

internal interface UniffiCallbackInterfaceGroupCallMediaMethod2 : com.sun.jna.Callback {
    fun callback(`uniffiHandle`: Long,`callId`: RustBuffer.ByValue,`uniffiOutReturn`: Pointer,uniffiCallStatus: UniffiRustCallStatus,)
}
