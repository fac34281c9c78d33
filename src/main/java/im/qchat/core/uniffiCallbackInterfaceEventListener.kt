/*
 * Bridges native calls to a Kotlin EventListener held in FfiConverterTypeEventListener.handleMap
 * under integer handles. The vtable bundles the free, clone and onEvent entry points, which let
 * the native side release, duplicate and invoke those handles, and register passes the vtable to
 * the native library.
 */
package im.qchat.core

import com.sun.jna.Pointer

public object uniffiCallbackInterfaceEventListener {
    internal object onEvent: UniffiCallbackInterfaceEventListenerMethod0 {
        override fun callback(uniffiHandle: Long, `event`: RustBuffer.ByValue,uniffiOutReturn: Pointer, uniffiCallStatus: UniffiRustCallStatus, ) {
            // Handle lookup picks the registered listener this call is meant for.
            val uniffiObj = FfiConverterTypeEventListener.handleMap.get(uniffiHandle)
            // The event arrives as a serialized buffer and is lifted into a QEvent inside the
            // lambda, so a decoding failure is caught below like a listener failure.
            val makeCall = { uniffiObj.onEvent(FfiConverterTypeQEvent.lift(`event`),) }
            // onEvent returns Unit, so nothing is written back to the caller.
            val writeReturn = { _: Unit -> }
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                // Report the failure to the native side as an unexpected error carrying the stack trace
                val errorText = try { e.stackTraceToString() } catch (_: Throwable) { "" }
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(errorText)
            }
        }
    }

    internal object uniffiFree: UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            // Invoked when the native side drops a handle, removing that handle's map entry.
            FfiConverterTypeEventListener.handleMap.remove(handle)
        }
    }

    internal object uniffiClone: UniffiCallbackInterfaceClone {
        @Throws(InternalException::class)
        override fun callback(handle: Long): Long {
            // Gives the native side a new handle from the map for the same listener.
            return FfiConverterTypeEventListener.handleMap.clone(handle)
        }
    }

    /**
     * Entry order follows the native vtable layout: free and clone first, then the interface
     * method.
     */
    internal var vtable = UniffiVTableCallbackInterfaceEventListener.UniffiByValue(
        uniffiFree,
        uniffiClone,
        onEvent,
    )

    @OptIn(ExperimentalStdlibApi::class)
    internal fun register(lib: UniffiLib) {
        lib.uniffi_qchat_fn_init_callback_vtable_eventlistener(vtable)
    }
}
