/*
 * Serializes a Sticker to and from a ByteBuffer as three strings in the fixed order packId,
 * stickerId, emoji, handing each field to FfiConverterString.
 */
package im.qchat.core

import java.nio.ByteBuffer

object FfiConverterTypeSticker: FfiConverterRustBuffer<Sticker> {
    override fun read(buf: ByteBuffer): Sticker {
        // Arguments are passed by position, so read must take the strings in exactly the order
        // write puts them.
        return Sticker(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: Sticker): ULong {
        return (
            FfiConverterString.allocationSize(value.`packId`) +
            FfiConverterString.allocationSize(value.`stickerId`) +
            FfiConverterString.allocationSize(value.`emoji`)
        )
    }

    override fun write(value: Sticker, buf: ByteBuffer) {
        FfiConverterString.write(value.`packId`, buf)
        FfiConverterString.write(value.`stickerId`, buf)
        FfiConverterString.write(value.`emoji`, buf)
    }
}
