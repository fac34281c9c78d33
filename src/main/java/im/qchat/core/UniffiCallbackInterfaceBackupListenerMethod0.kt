/*
 * JNA callback shape taking a handle, phase buffer, two Long counts, out-return pointer and call
 * status.
 */
package im.qchat.core

import com.sun.jna.Pointer

internal interface UniffiCallbackInterfaceBackupListenerMethod0 : com.sun.jna.Callback {
    fun callback(`uniffiHandle`: Long,`phase`: RustBuffer.ByValue,`done`: Long,`total`: Long,`uniffiOutReturn`: Pointer,uniffiCallStatus: UniffiRustCallStatus,)
}
