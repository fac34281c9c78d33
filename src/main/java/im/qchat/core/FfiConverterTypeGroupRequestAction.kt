/*
 * Writes a GroupRequestAction as a 4-byte int equal to its ordinal plus one. read subtracts one to
 * index values().
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterTypeGroupRequestAction : FfiConverterRustBuffer<GroupRequestAction> {
    override fun read(buf: ByteBuffer) = try {
        GroupRequestAction.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: GroupRequestAction) = 4UL

    override fun write(value: GroupRequestAction, buf: ByteBuffer) {
        // Reordering the enum constants changes these numbers.
        buf.putInt(value.ordinal + 1)
    }
}
