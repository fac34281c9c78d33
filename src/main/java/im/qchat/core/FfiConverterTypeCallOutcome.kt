/*
 * Encodes a CallOutcome as a 4-byte int equal to its ordinal plus one, so the first constant is
 * sent as 1, and read maps 1 back to index 0 and rejects values out of range.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterTypeCallOutcome : FfiConverterRustBuffer<CallOutcome> {
    override fun read(buf: ByteBuffer) = try {
        CallOutcome.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: CallOutcome) = 4UL

    override fun write(value: CallOutcome, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
