/*
 * Carries HangupReason as a 4-byte int equal to ordinal plus one; read subtracts the one before
 * indexing.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterTypeHangupReason : FfiConverterRustBuffer<HangupReason> {
    override fun read(buf: ByteBuffer) = try {
        // A value out of range is rethrown as RuntimeException.
        HangupReason.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: HangupReason) = 4UL

    override fun write(value: HangupReason, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
