/*
 * Converts a list of GroupCallInfo to and from a byte buffer as a 4-byte element count followed by
 * the elements in order, with each element handled by FfiConverterTypeGroupCallInfo.
 */
package im.qchat.core

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterSequenceTypeGroupCallInfo: FfiConverterRustBuffer<List<GroupCallInfo>> {
    override fun read(buf: ByteBuffer): List<GroupCallInfo> {
        // The count is read first; a negative value makes the List constructor throw.
        val len = buf.getInt()
        return List<GroupCallInfo>(len) {
            FfiConverterTypeGroupCallInfo.read(buf)
        }
    }

    override fun allocationSize(value: List<GroupCallInfo>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeGroupCallInfo.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<GroupCallInfo>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeGroupCallInfo.write(it, buf)
        }
    }
}
