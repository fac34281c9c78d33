/*
 * Handles a List<GroupReader> as a 4-byte count followed by the readers one after another, each
 * one sized, read and written through FfiConverterTypeGroupReader.
 */
package im.qchat.core

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterSequenceTypeGroupReader: FfiConverterRustBuffer<List<GroupReader>> {
    override fun read(buf: ByteBuffer): List<GroupReader> {
        val len = buf.getInt()
        return List<GroupReader>(len) {
            FfiConverterTypeGroupReader.read(buf)
        }
    }

    override fun allocationSize(value: List<GroupReader>): ULong {
        val sizeForLength = 4UL
        // Adds up each reader's own size, then the 4-byte count is added; for example, three
        // readers of 5 bytes each give 19 bytes.
        val sizeForItems = value.map { FfiConverterTypeGroupReader.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<GroupReader>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeGroupReader.write(it, buf)
        }
    }
}
