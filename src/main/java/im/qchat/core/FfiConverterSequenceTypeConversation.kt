/*
 * Reads and writes a list of Conversation in a byte buffer as a 4-byte count followed by each
 * conversation, encoded by FfiConverterTypeConversation, in list order.
 */
package im.qchat.core

import java.nio.ByteBuffer

import kotlin.ULong

internal object FfiConverterSequenceTypeConversation : FfiConverterRustBuffer<List<Conversation>> {
    override fun read(buf: ByteBuffer): List<Conversation> {
        // The first 4 bytes hold the count as a signed int, so a count of zero yields an empty
        // list and nothing more is read.
        val len = buf.getInt()
        return List(len) {
            FfiConverterTypeConversation.read(buf)
        }
    }

    override fun allocationSize(value: List<Conversation>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeConversation.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<Conversation>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeConversation.write(it, buf)
        }
    }
}
