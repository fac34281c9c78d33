/*
 * Serializes lists of GroupCallRecord: write puts an Int count and then each record, read takes
 * that count and decodes that many records, and allocationSize gives the bytes write will use.
 */
package im.qchat.core

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterSequenceTypeGroupCallRecord: FfiConverterRustBuffer<List<GroupCallRecord>> {
    override fun read(buf: ByteBuffer): List<GroupCallRecord> {
        val len = buf.getInt()
        return List<GroupCallRecord>(len) {
            FfiConverterTypeGroupCallRecord.read(buf)
        }
    }

    override fun allocationSize(value: List<GroupCallRecord>): ULong {
        val sizeForLength = 4UL
        // Example: two records sized 12 and 8 give 4 + 20 = 24 bytes, and an empty list needs only
        // the 4-byte count.
        val sizeForItems = value.map { FfiConverterTypeGroupCallRecord.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<GroupCallRecord>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeGroupCallRecord.write(it, buf)
        }
    }
}
