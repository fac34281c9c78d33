/*
 * Stores an AttachmentState as a 4-byte Int of ordinal plus 1; the first constant is written as 1.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterTypeAttachmentState: FfiConverterRustBuffer<AttachmentState> {
    override fun read(buf: ByteBuffer) = try {
        // A 0 or too-large value fails the index and becomes a RuntimeException.
        AttachmentState.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: AttachmentState) = 4UL

    override fun write(value: AttachmentState, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
