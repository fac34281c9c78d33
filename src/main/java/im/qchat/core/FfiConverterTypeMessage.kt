/*
 * Converts a Message record to and from a ByteBuffer by joining the encodings of its 25 fields in
 * one fixed order. Each field is handled by the converter for its type, including nested enum,
 * list and optional converters. read rebuilds the record in that order, allocationSize adds up the
 * bytes that write will emit, and write emits the same sequence. All three methods must therefore
 * list the fields identically.
 */
package im.qchat.core

import java.nio.ByteBuffer

/**
 * FFI marshalling for the [Message] record ([im.qchat.core.Message]).
 */
public object FfiConverterTypeMessage : FfiConverterRustBuffer<Message> {
    /**
     * Every value goes into the constructor by position, so the reads must follow its parameter
     * order. Fields carry no tags, so reading one field out of order would shift every later read
     * and misparse the rest of the buffer.
     */
    override fun read(buf: ByteBuffer): Message =
        Message(
            FfiConverterLong.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterTypeMessageKind.read(buf),
            FfiConverterString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterTypeMessageStatus.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterOptionalULong.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterSequenceTypeAttachment.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterSequenceTypeReaction.read(buf),
            FfiConverterOptionalTypeQuote.read(buf),
            FfiConverterOptionalTypeSticker.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterOptionalULong.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterString.read(buf),
            FfiConverterOptionalByteArray.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterOptionalTypeGroupSystemEvent.read(buf),
        )

    /**
     * The total is a plain sum of each field's converter size. Adding a field to write without
     * adding it here would make this total smaller than what write emits.
     */
    override fun allocationSize(`value`: Message) =
        FfiConverterLong.allocationSize(`value`.`id`) +
        FfiConverterByteArray.allocationSize(`value`.`peer`) +
        FfiConverterByteArray.allocationSize(`value`.`author`) +
        FfiConverterULong.allocationSize(`value`.`sentAt`) +
        FfiConverterULong.allocationSize(`value`.`receivedAt`) +
        FfiConverterTypeMessageKind.allocationSize(`value`.`kind`) +
        FfiConverterString.allocationSize(`value`.`body`) +
        FfiConverterBoolean.allocationSize(`value`.`outgoing`) +
        FfiConverterTypeMessageStatus.allocationSize(`value`.`status`) +
        FfiConverterUInt.allocationSize(`value`.`expireTimer`) +
        FfiConverterOptionalULong.allocationSize(`value`.`expiresAt`) +
        FfiConverterBoolean.allocationSize(`value`.`edited`) +
        FfiConverterBoolean.allocationSize(`value`.`deleted`) +
        FfiConverterSequenceTypeAttachment.allocationSize(`value`.`attachments`) +
        FfiConverterBoolean.allocationSize(`value`.`forwarded`) +
        FfiConverterSequenceTypeReaction.allocationSize(`value`.`reactions`) +
        FfiConverterOptionalTypeQuote.allocationSize(`value`.`quote`) +
        FfiConverterOptionalTypeSticker.allocationSize(`value`.`sticker`) +
        FfiConverterBoolean.allocationSize(`value`.`viewOnce`) +
        FfiConverterOptionalULong.allocationSize(`value`.`viewedAt`) +
        FfiConverterBoolean.allocationSize(`value`.`viewOnceExpired`) +
        FfiConverterString.allocationSize(`value`.`preview`) +
        FfiConverterOptionalByteArray.allocationSize(`value`.`groupId`) +
        FfiConverterBoolean.allocationSize(`value`.`removedByAdmin`) +
        FfiConverterOptionalTypeGroupSystemEvent.allocationSize(`value`.`system`)

    /**
     * The field order here is the wire order that read consumes, starting with the Long id and
     * ending with the optional system event.
     */
    override fun write(`value`: Message, buf: ByteBuffer) {
        FfiConverterLong.write(`value`.`id`, buf)
        FfiConverterByteArray.write(`value`.`peer`, buf)
        FfiConverterByteArray.write(`value`.`author`, buf)
        FfiConverterULong.write(`value`.`sentAt`, buf)
        FfiConverterULong.write(`value`.`receivedAt`, buf)
        // kind goes through FfiConverterTypeMessageKind, which writes the enum's ordinal plus one
        // as a four-byte int.
        FfiConverterTypeMessageKind.write(`value`.`kind`, buf)
        FfiConverterString.write(`value`.`body`, buf)
        FfiConverterBoolean.write(`value`.`outgoing`, buf)
        FfiConverterTypeMessageStatus.write(`value`.`status`, buf)
        FfiConverterUInt.write(`value`.`expireTimer`, buf)
        FfiConverterOptionalULong.write(`value`.`expiresAt`, buf)
        FfiConverterBoolean.write(`value`.`edited`, buf)
        FfiConverterBoolean.write(`value`.`deleted`, buf)
        // attachments and reactions go through sequence converters, and quote and sticker through
        // optional ones, so each nested type's layout stays in its own converter.
        FfiConverterSequenceTypeAttachment.write(`value`.`attachments`, buf)
        FfiConverterBoolean.write(`value`.`forwarded`, buf)
        FfiConverterSequenceTypeReaction.write(`value`.`reactions`, buf)
        FfiConverterOptionalTypeQuote.write(`value`.`quote`, buf)
        FfiConverterOptionalTypeSticker.write(`value`.`sticker`, buf)
        FfiConverterBoolean.write(`value`.`viewOnce`, buf)
        FfiConverterOptionalULong.write(`value`.`viewedAt`, buf)
        FfiConverterBoolean.write(`value`.`viewOnceExpired`, buf)
        FfiConverterString.write(`value`.`preview`, buf)
        // groupId is optional, unlike peer and author, which are always written as plain byte
        // arrays.
        FfiConverterOptionalByteArray.write(`value`.`groupId`, buf)
        FfiConverterBoolean.write(`value`.`removedByAdmin`, buf)
        FfiConverterOptionalTypeGroupSystemEvent.write(`value`.`system`, buf)
    }
}
