/*
 * Maps a NotAddedReason to a 4-byte int, its ordinal plus one; FfiConverterTypeNotAddedMember uses
 * it for its reason field.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterTypeNotAddedReason: FfiConverterRustBuffer<NotAddedReason> {
    override fun read(buf: ByteBuffer) = try {
        // A stored 0 gives index -1 here.
        NotAddedReason.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: NotAddedReason) = 4UL

    override fun write(value: NotAddedReason, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
