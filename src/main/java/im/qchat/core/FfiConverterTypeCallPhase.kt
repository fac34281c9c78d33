/*
 * Encodes a CallPhase as a 4-byte int of ordinal plus one. A read of 0 gives index -1, and a value
 * past the last constant gives an index that is too large; either case raises an index error that
 * is rethrown as a RuntimeException.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterTypeCallPhase : FfiConverterRustBuffer<CallPhase> {
    override fun read(buf: ByteBuffer) = try {
        CallPhase.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: CallPhase) = 4UL

    override fun write(value: CallPhase, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
