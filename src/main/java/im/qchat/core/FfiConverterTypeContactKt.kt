/*
 * Writes a ContactKt as a 4-byte int holding its ordinal plus one; read subtracts one and indexes
 * values().
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterTypeContactKt: FfiConverterRustBuffer<ContactKt> {
    override fun read(buf: ByteBuffer) = try {
        ContactKt.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        // Any int outside one to the constant count ends here.
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: ContactKt) = 4UL

    override fun write(value: ContactKt, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
