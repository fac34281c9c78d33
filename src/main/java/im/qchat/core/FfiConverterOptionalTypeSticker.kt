/*
 * Encodes a nullable Sticker as a flag byte, 0 for null or 1 for present, followed by
 * FfiConverterTypeSticker's encoding when present.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeSticker: FfiConverterRustBuffer<Sticker?> {
    override fun read(buf: ByteBuffer): Sticker? {
        // Only a zero flag returns null; every other flag byte reads a Sticker.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeSticker.read(buf)
    }

    override fun allocationSize(value: Sticker?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeSticker.allocationSize(value)
        }
    }

    override fun write(value: Sticker?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeSticker.write(value, buf)
        }
    }
}
