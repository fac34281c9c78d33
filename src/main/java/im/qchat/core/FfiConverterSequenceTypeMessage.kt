/*
 * Message lists cross the buffer as a 4-byte count followed by the messages in order. Each message
 * is handled by FfiConverterTypeMessage.
 */
package im.qchat.core

import java.nio.ByteBuffer
import kotlin.ULong

public object FfiConverterSequenceTypeMessage: FfiConverterRustBuffer<List<Message>> {
    override fun read(buf: ByteBuffer): List<Message> {
        val len = buf.getInt()
        // The builder lambda runs once per index in ascending order, so each call takes the next
        // element from the buffer's current position.
        return List<Message>(len) {
            FfiConverterTypeMessage.read(buf)
        }
    }

    override fun allocationSize(value: List<Message>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeMessage.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<Message>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeMessage.write(it, buf)
        }
    }
}
