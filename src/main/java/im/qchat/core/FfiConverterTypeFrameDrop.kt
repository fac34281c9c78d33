/*
 * Encodes a FrameDrop constant as a 4-byte int equal to its ordinal plus one, so tag 1 reads back
 * as the first declared constant.
 */
package im.qchat.core

import java.nio.ByteBuffer

object FfiConverterTypeFrameDrop : FfiConverterRustBuffer<FrameDrop> {
    override fun read(buf: ByteBuffer) = try {
        // Tag 0 gives index -1 and throws, which is wrapped below.
        FrameDrop.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: FrameDrop) = 4uL

    override fun write(value: FrameDrop, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
