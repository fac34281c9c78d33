/*
 * Carries a GroupRole across the buffer as a 4-byte int, its ordinal plus one.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterTypeGroupRole : FfiConverterRustBuffer<GroupRole> {
    /**
     * After subtracting one, any int with no matching constant is rethrown as RuntimeException.
     */
    override fun read(buf: ByteBuffer) = try {
        GroupRole.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: GroupRole) = 4UL

    override fun write(value: GroupRole, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
