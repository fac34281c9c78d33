/*
 * Converts a list of CallLogEntry to and from a byte buffer: a 4-byte element count comes first,
 * then each entry in list order, encoded by FfiConverterTypeCallLogEntry.
 */
package im.qchat.core

import java.nio.ByteBuffer

import kotlin.ULong

internal object FfiConverterSequenceTypeCallLogEntry : FfiConverterRustBuffer<List<CallLogEntry>> {
    override fun read(buf: ByteBuffer): List<CallLogEntry> {
        val len = buf.getInt()
        return List(len) {
            FfiConverterTypeCallLogEntry.read(buf)
        }
    }

    override fun allocationSize(value: List<CallLogEntry>): ULong {
        val sizeForLength = 4UL
        // An empty list needs only the 4 count bytes; two entries of 10 and 6 bytes need 4 + 10 +
        // 6 = 20.
        val sizeForItems = value.map { FfiConverterTypeCallLogEntry.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<CallLogEntry>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeCallLogEntry.write(it, buf)
        }
    }
}
