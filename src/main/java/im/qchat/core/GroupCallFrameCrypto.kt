package im.qchat.core

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

open class GroupCallFrameCrypto: Disposable, AutoCloseable, GroupCallFrameCryptoInterface
    {

    protected val handle: Long
    protected val cleanable: UniffiCleaner.Cleanable?

    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    // Starts at 1 for the object's own reference. destroy() removes it, and each call in flight
    // adds one. Whoever brings it to 0 frees the Rust object.
    private val callCounter: AtomicLong = AtomicLong(1)

    constructor(withHandle: UniffiWithHandle, handle: Long)  {
        this.handle = handle
        // Frees the handle when this wrapper becomes unreachable, even if destroy() is never
        // called.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    /**
     * This constructor can be used to instantiate a fake object. Any
     * attempt to actually use an object constructed this way will fail as there is no
     * connected Rust object.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noHandle: NoHandle) {
        // A handle of 0 marks a fake object; UniffiCleanAction and uniffiCloneHandle check for it.
        this.handle = 0
        this.cleanable = null
    }

    // Creates a new Rust object through the constructor FFI call and wraps the handle it returns.
    constructor() :
        this(UniffiWithHandle, 
    
    uniffiRustCall() { status ->
    UniffiLib.uniffi_qchat_fn_constructor_groupcallframecrypto_new(status
    )
}
)

    /**
     * Whether [destroy] has already been called on this object.
     */
    val uniffiIsDestroyed: Boolean
        get() = this.wasDestroyed.get()

    
        override fun destroy() {
            // Only allow a single call to this method.
            if (this.wasDestroyed.compareAndSet(false, true)) {
                // This decrement always matches the initial count of `1` given to `callCounter`
                // during object construction. This ensures that we only clean up when we're sure
                // there are no other threads in the middle of executing an operation.
    
                if (this.callCounter.decrementAndGet() == 0L) {
                    // Runs only when no call is in flight; otherwise the last finishing call
                    // cleans up.
                    cleanable?.clean()
                }
            }
        }
    

    // Delegates to destroy(), so repeated close() calls free the object at most once.
    @Synchronized
    override fun close() {
        this.destroy()
    }

    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Refuses to increment past Long.MAX_VALUE rather than wrap to a negative count.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // The block gets a fresh clone from uniffiCloneHandle, not the stored handle.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // Reaches 0 only if destroy() ran during this call, so the last caller frees the
                // object.
                cleanable?.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            // Also guards against freeing for wrappers built with NoHandle.
            if (handle == 0.toLong()) {
                // Fake object created with `NoHandle`, don't try to free.
                return
            }
            uniffiRustCall { status ->
                UniffiLib.uniffi_qchat_fn_free_groupcallframecrypto(handle, status)
            }
        }
    }

    fun uniffiCloneHandle(): Long {
        if (handle == 0.toLong()) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object");
        }
        return uniffiRustCall() { status ->
            UniffiLib.uniffi_qchat_fn_clone_groupcallframecrypto(handle, status)
        }
    }

    override fun `clear`() =
        callWithHandle {
    uniffiRustCall() { status ->
    UniffiLib.uniffi_qchat_fn_method_groupcallframecrypto_clear(it, status)
}
}
        

    override fun decrypt(vp8: kotlin.Boolean, frame: kotlin.ByteArray): DecryptResult =
        callWithHandle {
    FfiConverterTypeDecryptResult.lift(
    uniffiRustCall() { status ->
    UniffiLib.uniffi_qchat_fn_method_groupcallframecrypto_decrypt(it,
        FfiConverterBoolean.lower(vp8),
        FfiConverterByteArray.lower(frame),
        status)
}
    )
}
        
    
    // encrypt is the only method here that maps Rust errors to QException.
    @Throws(QException::class)override fun `encrypt`(`context`: TrackContext, vp8: kotlin.Boolean, frame: kotlin.ByteArray): kotlin.ByteArray =
        callWithHandle {
    FfiConverterByteArray.lift(
    uniffiRustCallWithError(QException) { status ->
    UniffiLib.uniffi_qchat_fn_method_groupcallframecrypto_encrypt(it,
        FfiConverterTypeTrackContext.lower(`context`),
        FfiConverterBoolean.lower(vp8),
        FfiConverterByteArray.lower(frame),
        status)
}
    )
}
        

    override fun `nativeHandle`(): kotlin.ULong =
        callWithHandle {
    FfiConverterULong.lift(
    uniffiRustCall() { status ->
    UniffiLib.uniffi_qchat_fn_method_groupcallframecrypto_native_handle(it,
        status)
}
    )
}
        

    override fun `setKeys`(`keys`: CallKeys) =
        callWithHandle {
    uniffiRustCall() { status ->
    UniffiLib.uniffi_qchat_fn_method_groupcallframecrypto_set_keys(it,
        FfiConverterTypeCallKeys.lower(`keys`),
        status)
}
}
        

    override fun `stats`(): FrameCryptoStats =
        callWithHandle {
    FfiConverterTypeFrameCryptoStats.lift(
    uniffiRustCall() { status ->
    UniffiLib.uniffi_qchat_fn_method_groupcallframecrypto_stats(it,
        status)
}
    )
}
        

    companion object
    
}
