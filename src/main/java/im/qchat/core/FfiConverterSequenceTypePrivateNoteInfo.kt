/*
 * Encodes a list of PrivateNoteInfo as a 4-byte Int count followed by each element in order, with
 * FfiConverterTypePrivateNoteInfo handling each element's bytes.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypePrivateNoteInfo: FfiConverterRustBuffer<List<PrivateNoteInfo>> {
    override fun read(buf: ByteBuffer): List<PrivateNoteInfo> {
        val len = buf.getInt()
        return List<PrivateNoteInfo>(len) {
            FfiConverterTypePrivateNoteInfo.read(buf)
        }
    }

    override fun allocationSize(value: List<PrivateNoteInfo>): ULong {
        val sizeForLength = 4UL
        // Adds up the per-element sizes, so an empty list costs only the 4 count bytes.
        val sizeForItems = value.map { FfiConverterTypePrivateNoteInfo.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<PrivateNoteInfo>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypePrivateNoteInfo.write(it, buf)
        }
    }
}
