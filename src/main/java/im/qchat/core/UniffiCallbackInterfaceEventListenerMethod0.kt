/*
 * JNA callback shape: handle, event buffer, out-return pointer and call status, returning nothing.
 */
package im.qchat.core

import com.sun.jna.Pointer

internal interface UniffiCallbackInterfaceEventListenerMethod0 : com.sun.jna.Callback {
    fun callback(`uniffiHandle`: Long,`event`: RustBuffer.ByValue,`uniffiOutReturn`: Pointer,uniffiCallStatus: UniffiRustCallStatus,)
}
