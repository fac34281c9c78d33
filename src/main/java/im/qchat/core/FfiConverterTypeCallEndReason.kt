/*
 * Stores a CallEndReason as its ordinal plus one in four bytes, so the first constant is 1; read
 * undoes that, and a tag of 0 fails.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterTypeCallEndReason: FfiConverterRustBuffer<CallEndReason> {
    override fun read(buf: ByteBuffer) = try {
        CallEndReason.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: CallEndReason) = 4UL

    override fun write(value: CallEndReason, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
