/*
 * Encodes a GroupAccess constant as a 4-byte int of its ordinal plus one; reading subtracts one,
 * so any tag outside 1 to the constant count ends in a RuntimeException.
 */
package im.qchat.core

import java.nio.ByteBuffer

object FfiConverterTypeGroupAccess: FfiConverterRustBuffer<GroupAccess> {
    override fun read(buf: ByteBuffer) = try {
        GroupAccess.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: GroupAccess) = 4uL

    override fun write(value: GroupAccess, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }

}
