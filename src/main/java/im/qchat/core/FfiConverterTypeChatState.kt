/*
 * Converts a ChatState to and from a byte buffer as three booleans and then a string, in the order
 * pinned, archived, markedUnread, wallpaperId.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterTypeChatState: FfiConverterRustBuffer<ChatState> {
    override fun read(buf: ByteBuffer): ChatState {
        // The arguments reach the constructor by position, so they must follow the order write
        // uses, and the three Boolean reads can trade values without any error if that order
        // slips.
        return ChatState(
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: ChatState) = (
            FfiConverterBoolean.allocationSize(value.`pinned`) +
            FfiConverterBoolean.allocationSize(value.`archived`) +
            FfiConverterBoolean.allocationSize(value.`markedUnread`) +
            FfiConverterString.allocationSize(value.`wallpaperId`)
    )

    override fun write(value: ChatState, buf: ByteBuffer) {
        FfiConverterBoolean.write(value.`pinned`, buf)
        FfiConverterBoolean.write(value.`archived`, buf)
        FfiConverterBoolean.write(value.`markedUnread`, buf)
        FfiConverterString.write(value.`wallpaperId`, buf)
    }
}
