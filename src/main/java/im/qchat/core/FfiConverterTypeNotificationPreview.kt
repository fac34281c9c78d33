/*
 * Converts a NotificationPreview to and from a 4-byte int holding its ordinal plus one.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterTypeNotificationPreview: FfiConverterRustBuffer<NotificationPreview> {
    override fun read(buf: ByteBuffer) = try {
        // A stored 2 picks the second declared constant; out-of-range ints are rethrown as
        // RuntimeException.
        NotificationPreview.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: NotificationPreview) = 4UL

    override fun write(value: NotificationPreview, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
