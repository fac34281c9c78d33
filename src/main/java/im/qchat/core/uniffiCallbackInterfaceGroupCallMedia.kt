/*
 * Lets native code drive a Kotlin GroupCallMedia object through integer handles kept in
 * FfiConverterTypeGroupCallMedia.handleMap. Each of connect, setKeys and disconnect looks up the
 * object, lifts its serialized argument into a Kotlin value, calls the matching method and, on an
 * exception, writes an error code and stack-trace text into the call status instead of letting it
 * propagate. uniffiFree and uniffiClone manage handle lifetime, and register hands the assembled
 * vtable to the native library.
 */
package im.qchat.core

import com.sun.jna.Pointer

public object uniffiCallbackInterfaceGroupCallMedia {
    internal object connect: UniffiCallbackInterfaceGroupCallMediaMethod0 {
        override fun callback(uniffiHandle: Long, `join`: RustBuffer.ByValue,uniffiOutReturn: Pointer, uniffiCallStatus: UniffiRustCallStatus, ) {
            // Handle lookup picks the registered media object this call is meant for.
            val uniffiObj = FfiConverterTypeGroupCallMedia.handleMap.get(uniffiHandle)
            // The join buffer is decoded into an SfuJoin inside the lambda, so a decoding failure
            // is caught and reported just like a failure in connect itself.
            val makeCall = { uniffiObj.connect(FfiConverterTypeSfuJoin.lift(`join`),) }
            val writeReturn = { _: Unit -> }
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                // Report the failure to the native side as an unexpected error carrying the stack trace
                val errorText = try { e.stackTraceToString() } catch (_: Throwable) { "" }
                // The native caller reads this status after the callback returns to learn that the
                // call failed.
                uniffiCallStatus.code = 2
                uniffiCallStatus.error_buf = FfiConverterString.lower(errorText)
            }
        }
    }

    internal object setKeys: UniffiCallbackInterfaceGroupCallMediaMethod1 {
        override fun callback(uniffiHandle: Long, `keys`: RustBuffer.ByValue,uniffiOutReturn: Pointer, uniffiCallStatus: UniffiRustCallStatus, ) {
            val uniffiObj = FfiConverterTypeGroupCallMedia.handleMap.get(uniffiHandle)
            // Keys arrive as one serialized CallKeys record lifted in the same lambda, so a
            // malformed buffer is also reported as a failed call.
            val makeCall = { uniffiObj.setKeys(FfiConverterTypeCallKeys.lift(`keys`),) }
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

    internal object disconnect: UniffiCallbackInterfaceGroupCallMediaMethod2 {
        override fun callback(uniffiHandle: Long, `callId`: RustBuffer.ByValue,uniffiOutReturn: Pointer, uniffiCallStatus: UniffiRustCallStatus, ) {
            val uniffiObj = FfiConverterTypeGroupCallMedia.handleMap.get(uniffiHandle)
            // The call id is lifted as raw bytes into a ByteArray rather than decoded as a string.
            val makeCall = { uniffiObj.disconnect(FfiConverterByteArray.lift(`callId`),) }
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
            FfiConverterTypeGroupCallMedia.handleMap.remove(handle)
        }
    }

    internal object uniffiClone: UniffiCallbackInterfaceClone {
        @Throws(InternalException::class)
        override fun callback(handle: Long): Long {
            // Returns a new handle from the map for the same media object, so each copy can be
            // freed through uniffiFree on its own.
            return FfiConverterTypeGroupCallMedia.handleMap.clone(handle)
        }
    }

    /**
     * Entry order follows the native vtable: free and clone first, then connect, setKeys and
     * disconnect, matching the Method0, Method1 and Method2 interface types of those objects.
     */
    internal var vtable = UniffiVTableCallbackInterfaceGroupCallMedia.UniffiByValue(
        uniffiFree,
        uniffiClone,
        connect,
        setKeys,
        disconnect,
    )

    @OptIn(ExperimentalStdlibApi::class)
    internal fun register(lib: UniffiLib) {
        lib.uniffi_qchat_fn_init_callback_vtable_groupcallmedia(vtable)
    }
}
