/*
 * Encodes Privacy as two booleans, readReceipts then typingIndicators.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterTypePrivacy: FfiConverterRustBuffer<Privacy> {
    override fun read(buf: ByteBuffer): Privacy {
        // Both reads use the same converter, so only position tells them apart; swapping either
        // side would flip the two settings without any error.
        return Privacy(
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    override fun allocationSize(value: Privacy) = (
            FfiConverterBoolean.allocationSize(value.`readReceipts`) +
            FfiConverterBoolean.allocationSize(value.`typingIndicators`)
    )

    override fun write(value: Privacy, buf: ByteBuffer) {
        FfiConverterBoolean.write(value.`readReceipts`, buf)
        FfiConverterBoolean.write(value.`typingIndicators`, buf)
    }
}
