package im.qchat.core

import com.sun.jna.Pointer
import com.sun.jna.Structure
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A buffer of bytes owned by the Rust side, passed across the FFI boundary.
 */
@Structure.FieldOrder("capacity", "len", "data")
open class RustBuffer : Structure() {
    // Note: `capacity` and `len` are actually `ULong` values, but JNA
    // doesn't support unsigned values, so we use `Long`.
    @JvmField 
    var capacity: Long = 0
    @JvmField 
    var len: Long = 0
    @JvmField 
    var data: Pointer? = null

    class ByValue : RustBuffer(), Structure.ByValue
    class ByReference : RustBuffer(), Structure.ByReference

    @Suppress("TooGenericExceptionThrown")
    internal fun setValue(other: RustBuffer) {
        // Copies fields only; afterwards both structs share the same native data pointer.
        this.capacity = other.capacity
        this.len = other.len
        this.data = other.data
    }

    fun asByteBuffer(): ByteBuffer? {
        this.data?.let {
            // Reads `len` bytes, not `capacity`, as a view over native memory, in big-endian
            // order.
            return it.getByteBuffer(0, this.len).also {
                it.order(ByteOrder.BIG_ENDIAN)
            }
        }
        // A missing data pointer yields null rather than an empty buffer.
        return null
    }

    companion object {
        internal fun alloc(size: ULong = 0UL): RustBuffer.ByValue {
            val status = UniffiRustCallStatus()
            // Note: need to convert the size to a `Long` value to make this work with JVM.
            val buffer = UniffiLib.ffi_qchat_rustbuffer_alloc(size.toLong(), status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
            // Checked after the call status, so a successful call with null data still fails.
            if(buffer.data == null) {
                @Suppress("TooGenericExceptionThrown")
                throw RuntimeException("RustBuffer.alloc() returned null data pointer (size=${size})")
            }
            return buffer
        }

        internal fun create(capacity: ULong, len: ULong, data: Pointer?): RustBuffer.ByValue =
            RustBuffer.ByValue().also {
                // ULong-to-Long keeps the bit pattern; values above Long.MAX_VALUE become
                // negative.
                it.capacity = capacity.toLong()
                it.len = len.toLong()
                it.data = data
            }

        internal fun free(buf: RustBuffer.ByValue) {
            val status = UniffiRustCallStatus()
            UniffiLib.ffi_qchat_rustbuffer_free(buf, status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        }
    }
}
