/*
 * Maps a List<GroupInfo> to a count-prefixed byte layout, with each element encoded by
 * FfiConverterTypeGroupInfo; read and write walk the elements in the same order, so read restores
 * what write produced.
 */
package im.qchat.core

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterSequenceTypeGroupInfo: FfiConverterRustBuffer<List<GroupInfo>> {
    override fun read(buf: ByteBuffer): List<GroupInfo> {
        val len = buf.getInt()
        // Each call of this lambda moves buf past one encoded GroupInfo, so the elements must be
        // read in order.
        return List<GroupInfo>(len) {
            FfiConverterTypeGroupInfo.read(buf)
        }
    }

    override fun allocationSize(value: List<GroupInfo>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeGroupInfo.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<GroupInfo>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeGroupInfo.write(it, buf)
        }
    }
}
