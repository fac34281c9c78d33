/*
 * Stores a MessageStatus as a 4-byte int, its ordinal plus one, so reordering its constants
 * changes what already written values mean.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterTypeMessageStatus: FfiConverterRustBuffer<MessageStatus> {
    override fun read(buf: ByteBuffer) = try {
        MessageStatus.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        // Reached for ints below 1 or above the constant count.
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: MessageStatus) = 4UL

    override fun write(value: MessageStatus, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
