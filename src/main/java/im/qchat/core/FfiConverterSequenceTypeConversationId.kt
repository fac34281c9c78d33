/*
 * Carries a list of ConversationId across a byte buffer as a 4-byte count followed by each id in
 * order, encoded by FfiConverterTypeConversationId.
 */
package im.qchat.core

import java.nio.ByteBuffer

import kotlin.ULong

internal object FfiConverterSequenceTypeConversationId : FfiConverterRustBuffer<List<ConversationId>> {
    override fun read(buf: ByteBuffer): List<ConversationId> {
        val len = buf.getInt()
        return List(len) {
            FfiConverterTypeConversationId.read(buf)
        }
    }

    override fun allocationSize(value: List<ConversationId>): ULong {
        val sizeForLength = 4UL
        // For three ids of 16 bytes each this gives 4 + 48 = 52 bytes, counting the length prefix
        // that write emits first.
        val sizeForItems = value.map { FfiConverterTypeConversationId.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<ConversationId>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeConversationId.write(it, buf)
        }
    }
}
