/*
 * Stores a QrCheck as a four-byte Int equal to its ordinal plus one, so the first constant is
 * written as 1.
 */
package im.qchat.core

import java.nio.ByteBuffer

/** @suppress */
public object FfiConverterTypeQrCheck: FfiConverterRustBuffer<QrCheck> {
    override fun read(buf: ByteBuffer) = try {
        // A stored 0, or a number past the last constant, gives an index out of range, which is
        // rethrown as a RuntimeException.
        QrCheck.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: QrCheck) = 4UL

    override fun write(value: QrCheck, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
