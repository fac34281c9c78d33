/*
 * Encodes MessageKind as a four-byte int that holds its ordinal plus one.
 */
package im.qchat.core

import java.nio.ByteBuffer

/**
 * FFI marshalling for the data-free enum [im.qchat.core.MessageKind].
 */
public object FfiConverterTypeMessageKind : FfiConverterRustBuffer<MessageKind> {
    override fun read(buf: ByteBuffer) =
        try {
            // Wire values start at 1, so tag 1 gives index 0, the first constant. A tag of 0 or
            // one beyond the number of constants fails the lookup and is rethrown.
            MessageKind.values()[buf.getInt() - 1]
        } catch (e: IndexOutOfBoundsException) {
            throw RuntimeException("invalid enum value, something is very wrong!!", e)
        }

    override fun allocationSize(`value`: MessageKind) = 4UL

    override fun write(`value`: MessageKind, buf: ByteBuffer) {
        buf.putInt(`value`.ordinal + 1)
    }
}
