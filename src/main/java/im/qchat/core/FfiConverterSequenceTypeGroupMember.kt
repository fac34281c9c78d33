/*
 * Encodes and decodes lists of GroupMember, writing an Int size followed by the members and
 * reading them back in that same order.
 */
package im.qchat.core

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterSequenceTypeGroupMember: FfiConverterRustBuffer<List<GroupMember>> {
    override fun read(buf: ByteBuffer): List<GroupMember> {
        val len = buf.getInt()
        return List<GroupMember>(len) {
            FfiConverterTypeGroupMember.read(buf)
        }
    }

    override fun allocationSize(value: List<GroupMember>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeGroupMember.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<GroupMember>, buf: ByteBuffer) {
        // The size goes first because read uses it to know how many members follow.
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeGroupMember.write(it, buf)
        }
    }
}
