/*
 * Wraps FfiConverterTypeConversation for nullable values: a leading byte is 0 for null or 1 for
 * present, and the Conversation follows only when present.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeConversation: FfiConverterRustBuffer<Conversation?> {
    override fun read(buf: ByteBuffer): Conversation? {
        // Read treats every nonzero flag as present, not just 1.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeConversation.read(buf)
    }

    override fun allocationSize(value: Conversation?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeConversation.allocationSize(value)
        }
    }

    override fun write(value: Conversation?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeConversation.write(value, buf)
        }
    }
}
