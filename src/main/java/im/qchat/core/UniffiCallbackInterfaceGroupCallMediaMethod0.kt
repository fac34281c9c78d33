/*
 * JNA callback shape: handle, join buffer, out-return pointer and call status.
 */
package im.qchat.core

import com.sun.jna.Pointer

internal interface UniffiCallbackInterfaceGroupCallMediaMethod0 : com.sun.jna.Callback {
    fun callback(`uniffiHandle`: Long,`join`: RustBuffer.ByValue,`uniffiOutReturn`: Pointer,uniffiCallStatus: UniffiRustCallStatus,)
}
