/*
 * Converts lists of NotAddedMember values to and from a buffer as a 4-byte count followed by each
 * element. Each element is encoded by FfiConverterTypeNotAddedMember in list order.
 */
package im.qchat.core

import java.nio.ByteBuffer
import kotlin.ULong

public object FfiConverterSequenceTypeNotAddedMember: FfiConverterRustBuffer<List<NotAddedMember>> {
    override fun read(buf: ByteBuffer): List<NotAddedMember> {
        val len = buf.getInt()
        return List<NotAddedMember>(len) {
            FfiConverterTypeNotAddedMember.read(buf)
        }
    }

    override fun allocationSize(value: List<NotAddedMember>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeNotAddedMember.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<NotAddedMember>, buf: ByteBuffer) {
        // The count goes first so that read can size the list before it decodes any element.
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeNotAddedMember.write(it, buf)
        }
    }
}
