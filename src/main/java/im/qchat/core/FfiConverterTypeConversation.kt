/*
 * Moves a Conversation across the native boundary as a flat run of fifteen fields in one byte
 * buffer. read rebuilds it from fifteen positional arguments, allocationSize adds up each field's
 * size, and write emits the fields; all three follow the same order, from peer through official.
 * The optional strings and the optional lastAt use their own converters, so a null and a present
 * value can take different space.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterTypeConversation: FfiConverterRustBuffer<Conversation> {
    override fun read(buf: ByteBuffer): Conversation {
        // Positional: the third and eighth reads are both UInt (expireTimer and unread), so
        // swapping them here, or any pair of the Boolean or optional-string reads, would go
        // unnoticed at run time.
        return Conversation(
            FfiConverterByteArray.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterOptionalULong.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    /**
     * The total changes with peer's length, the string contents and which optionals are present,
     * so it is worked out again for each value.
     */
    override fun allocationSize(value: Conversation) = (
            FfiConverterByteArray.allocationSize(value.`peer`) +
            FfiConverterBoolean.allocationSize(value.`accepted`) +
            FfiConverterUInt.allocationSize(value.`expireTimer`) +
            FfiConverterBoolean.allocationSize(value.`identityChanged`) +
            FfiConverterBoolean.allocationSize(value.`verified`) +
            FfiConverterOptionalString.allocationSize(value.`badge`) +
            FfiConverterOptionalString.allocationSize(value.`name`) +
            FfiConverterUInt.allocationSize(value.`unread`) +
            FfiConverterOptionalULong.allocationSize(value.`lastAt`) +
            FfiConverterOptionalString.allocationSize(value.`lastBody`) +
            FfiConverterOptionalString.allocationSize(value.`displayName`) +
            FfiConverterOptionalString.allocationSize(value.`avatarPath`) +
            FfiConverterBoolean.allocationSize(value.`blocked`) +
            FfiConverterULong.allocationSize(value.`mutedUntil`) +
            FfiConverterBoolean.allocationSize(value.`official`)
    )

    override fun write(value: Conversation, buf: ByteBuffer) {
        FfiConverterByteArray.write(value.`peer`, buf)
        FfiConverterBoolean.write(value.`accepted`, buf)
        FfiConverterUInt.write(value.`expireTimer`, buf)
        FfiConverterBoolean.write(value.`identityChanged`, buf)
        FfiConverterBoolean.write(value.`verified`, buf)
        FfiConverterOptionalString.write(value.`badge`, buf)
        FfiConverterOptionalString.write(value.`name`, buf)
        FfiConverterUInt.write(value.`unread`, buf)
        // lastAt goes out as an optional ULong, while mutedUntil, written later, is a plain ULong
        // with no absent case.
        FfiConverterOptionalULong.write(value.`lastAt`, buf)
        FfiConverterOptionalString.write(value.`lastBody`, buf)
        FfiConverterOptionalString.write(value.`displayName`, buf)
        FfiConverterOptionalString.write(value.`avatarPath`, buf)
        FfiConverterBoolean.write(value.`blocked`, buf)
        FfiConverterULong.write(value.`mutedUntil`, buf)
        FfiConverterBoolean.write(value.`official`, buf)
    }
}
