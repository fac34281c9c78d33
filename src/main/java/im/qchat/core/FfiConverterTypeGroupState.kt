/*
 * Maps GroupState to a 4-byte int holding its ordinal plus one, so the first constant travels as
 * 1.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterTypeGroupState : FfiConverterRustBuffer<GroupState> {
    override fun read(buf: ByteBuffer) = try {
        // A wire value of 0, or one past the last constant, fails indexing.
        GroupState.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: GroupState) = 4UL

    override fun write(value: GroupState, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
