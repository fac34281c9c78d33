/*
 * Encodes the RingStop enum as a 4-byte Int holding ordinal plus one, so the first constant is 1
 * and read subtracts one to index values(); a tag of 0 yields index -1 and throws.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterTypeRingStop : FfiConverterRustBuffer<RingStop> {
    override fun read(buf: ByteBuffer) = try {
        RingStop.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: RingStop) = 4uL

    override fun write(value: RingStop, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
