/*
 * Serializes a list of Attachment as an Int count followed by each attachment's full encoding from
 * FfiConverterTypeAttachment, in list order.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeAttachment: FfiConverterRustBuffer<List<Attachment>> {
    override fun read(buf: ByteBuffer): List<Attachment> {
        val len = buf.getInt()
        return List<Attachment>(len) {
            FfiConverterTypeAttachment.read(buf)
        }
    }

    override fun allocationSize(value: List<Attachment>): ULong {
        val sizeForLength = 4UL
        // The size is 4 for the count plus every attachment's own size; an empty list takes 4
        // bytes.
        val sizeForItems = value.map { FfiConverterTypeAttachment.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<Attachment>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeAttachment.write(it, buf)
        }
    }
}
