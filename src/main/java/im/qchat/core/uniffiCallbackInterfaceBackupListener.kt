/*
 * Exposes listener objects to native code as a table of three JNA callbacks, keyed by Long handles
 * in FfiConverterTypeBackupListener.handleMap. onProgress looks the listener up, lifts phase, done
 * and total, and calls it; clone registers a further handle for the same object, and free drops
 * one. register passes the table to the library's init function.
 */
package im.qchat.core

import com.sun.jna.Pointer

public object uniffiCallbackInterfaceBackupListener {
    internal object onProgress: UniffiCallbackInterfaceBackupListenerMethod0 {
        override fun callback(uniffiHandle: Long, `phase`: RustBuffer.ByValue, `done`: Long, `total`: Long,uniffiOutReturn: Pointer, uniffiCallStatus: UniffiRustCallStatus, ) {
            // The lookup sits outside the try, so an unknown handle throws out of the callback
            // instead of setting the status.
            val uniffiObj = FfiConverterTypeBackupListener.handleMap.get(uniffiHandle)
            val makeCall = { uniffiObj.onProgress(FfiConverterTypeBackupPhase.lift(`phase`), FfiConverterULong.lift(`done`), FfiConverterULong.lift(`total`),) }
            val writeReturn = { _: Unit -> }
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                // Report the failure to the native side as an unexpected error carrying the stack trace
                val errorText = try { e.stackTraceToString() } catch (_: Throwable) { "" }
                // Only Exception is caught here; any other Throwable propagates out of the
                // callback.
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(errorText)
            }
        }
    }

    internal object uniffiFree: UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            FfiConverterTypeBackupListener.handleMap.remove(handle)
        }
    }

    internal object uniffiClone: UniffiCallbackInterfaceClone {
        @Throws(InternalException::class)
        override fun callback(handle: Long): Long {
            return FfiConverterTypeBackupListener.handleMap.clone(handle)
        }
    }

    internal var vtable = UniffiVTableCallbackInterfaceBackupListener.UniffiByValue(
        uniffiFree,
        uniffiClone,
        onProgress,
    )

    internal fun register(lib: UniffiLib) {
        lib.uniffi_qchat_fn_init_callback_vtable_backuplistener(vtable)
    }
}
