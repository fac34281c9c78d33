/*
 * Encodes a list of ChatListItem as a 4-byte count followed by every item in order, and decodes
 * the same layout, handing each item to FfiConverterTypeChatListItem.
 */
package im.qchat.core

import java.nio.ByteBuffer

import kotlin.ULong

internal object FfiConverterSequenceTypeChatListItem : FfiConverterRustBuffer<List<ChatListItem>> {
    override fun read(buf: ByteBuffer): List<ChatListItem> {
        val len = buf.getInt()
        return List(len) {
            FfiConverterTypeChatListItem.read(buf)
        }
    }

    /**
     * The result must equal the bytes write puts in the buffer: 4 for the count plus the sum of
     * each item's own size.
     */
    override fun allocationSize(value: List<ChatListItem>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeChatListItem.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<ChatListItem>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeChatListItem.write(it, buf)
        }
    }
}
