/*
 * Moves lists of OutgoingFile values through a buffer as a 4-byte count followed by each element.
 * Each element is encoded in order by FfiConverterTypeOutgoingFile.
 */
package im.qchat.core

import java.nio.ByteBuffer
import kotlin.ULong

public object FfiConverterSequenceTypeOutgoingFile: FfiConverterRustBuffer<List<OutgoingFile>> {
    override fun read(buf: ByteBuffer): List<OutgoingFile> {
        val len = buf.getInt()
        return List<OutgoingFile>(len) {
            FfiConverterTypeOutgoingFile.read(buf)
        }
    }

    override fun allocationSize(value: List<OutgoingFile>): ULong {
        // These 4 bytes match the putInt in write, so the total covers exactly the bytes that
        // write produces.
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeOutgoingFile.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<OutgoingFile>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeOutgoingFile.write(it, buf)
        }
    }
}
