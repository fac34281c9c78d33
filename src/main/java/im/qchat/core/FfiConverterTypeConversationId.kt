/*
 * Encodes the two ConversationId variants as a 4-byte tag, 1 for Peer and 2 for Group, followed by
 * that variant's byte array.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterTypeConversationId: FfiConverterRustBuffer<ConversationId> {
    override fun read(buf: ByteBuffer): ConversationId {
        // Any tag other than 1 or 2 throws before any payload is read.
        return when(buf.getInt()) {
            1 -> ConversationId.Peer(
                FfiConverterByteArray.read(buf),
            )
            2 -> ConversationId.Group(
                FfiConverterByteArray.read(buf),
            )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * Used as an expression, this when must cover every variant; a Peer with a 16-byte accountId
     * needs 4 plus what the byte array converter reports for 16 bytes.
     */
    override fun allocationSize(value: ConversationId) = when(value) {
        is ConversationId.Peer -> (
            4UL
            + FfiConverterByteArray.allocationSize(value.`accountId`)
        )
        is ConversationId.Group -> (
            4UL
            + FfiConverterByteArray.allocationSize(value.`groupId`)
        )
    }

    override fun write(value: ConversationId, buf: ByteBuffer) {
        when(value) {
            is ConversationId.Peer -> {
                buf.putInt(1)
                FfiConverterByteArray.write(value.`accountId`, buf)
                Unit
            }
            is ConversationId.Group -> {
                buf.putInt(2)
                FfiConverterByteArray.write(value.`groupId`, buf)
                Unit
            }
        }
    }
}
