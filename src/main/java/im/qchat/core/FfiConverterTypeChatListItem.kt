/*
 * Serializes a ChatListItem as sixteen fields back to back, mixing fixed-size values, optional
 * values with a leading flag byte, and nested converters for the id, chat state and group state.
 * read, allocationSize and write must name the fields in one order, since nothing in the buffer
 * marks where a field starts.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterTypeChatListItem: FfiConverterRustBuffer<ChatListItem> {
    override fun read(buf: ByteBuffer): ChatListItem {
        // Positional arguments must follow the ChatListItem constructor order and match write
        // field for field; the Boolean pairs accepted/blocked and official/verified still decode
        // when swapped, so such a mistake raises no error.
        return ChatListItem(
            FfiConverterTypeConversationId.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterOptionalULong.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterTypeChatState.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterOptionalTypeGroupState.read(buf),
        )
    }

    /**
     * Nullable fields add 1 byte when null; each Boolean adds 1, so accepted, blocked, official
     * and verified always cost 4 bytes together.
     */
    override fun allocationSize(value: ChatListItem) = (
            FfiConverterTypeConversationId.allocationSize(value.`id`) +
            FfiConverterOptionalString.allocationSize(value.`title`) +
            FfiConverterOptionalString.allocationSize(value.`username`) +
            FfiConverterOptionalString.allocationSize(value.`avatarPath`) +
            FfiConverterUInt.allocationSize(value.`unread`) +
            FfiConverterOptionalULong.allocationSize(value.`lastAt`) +
            FfiConverterOptionalString.allocationSize(value.`lastBody`) +
            FfiConverterULong.allocationSize(value.`mutedUntil`) +
            FfiConverterTypeChatState.allocationSize(value.`state`) +
            FfiConverterBoolean.allocationSize(value.`accepted`) +
            FfiConverterBoolean.allocationSize(value.`blocked`) +
            FfiConverterOptionalString.allocationSize(value.`badge`) +
            FfiConverterBoolean.allocationSize(value.`official`) +
            FfiConverterBoolean.allocationSize(value.`verified`) +
            FfiConverterUInt.allocationSize(value.`memberCount`) +
            FfiConverterOptionalTypeGroupState.allocationSize(value.`groupState`)
    )

    /**
     * write emits fields in exactly the order read consumes them.
     */
    override fun write(value: ChatListItem, buf: ByteBuffer) {
        FfiConverterTypeConversationId.write(value.`id`, buf)
        FfiConverterOptionalString.write(value.`title`, buf)
        FfiConverterOptionalString.write(value.`username`, buf)
        FfiConverterOptionalString.write(value.`avatarPath`, buf)
        // unread and memberCount are UInt values, and mutedUntil is a plain ULong, not optional.
        FfiConverterUInt.write(value.`unread`, buf)
        FfiConverterOptionalULong.write(value.`lastAt`, buf)
        FfiConverterOptionalString.write(value.`lastBody`, buf)
        FfiConverterULong.write(value.`mutedUntil`, buf)
        FfiConverterTypeChatState.write(value.`state`, buf)
        FfiConverterBoolean.write(value.`accepted`, buf)
        FfiConverterBoolean.write(value.`blocked`, buf)
        FfiConverterOptionalString.write(value.`badge`, buf)
        FfiConverterBoolean.write(value.`official`, buf)
        FfiConverterBoolean.write(value.`verified`, buf)
        FfiConverterUInt.write(value.`memberCount`, buf)
        // groupState is optional and written last, so when it is null the record ends with a
        // single 0 byte.
        FfiConverterOptionalTypeGroupState.write(value.`groupState`, buf)
    }
}
