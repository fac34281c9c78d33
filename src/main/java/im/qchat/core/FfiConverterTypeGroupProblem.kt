/*
 * Maps a GroupProblem to a 4-byte int, its ordinal plus one, and back.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterTypeGroupProblem : FfiConverterRustBuffer<GroupProblem> {
    override fun read(buf: ByteBuffer) = try {
        // A stored 1 gives the first constant. A 0 or an out-of-range int is rethrown as
        // RuntimeException.
        GroupProblem.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: GroupProblem) = 4UL

    override fun write(value: GroupProblem, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
