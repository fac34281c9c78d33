/*
 * Encodes a nullable Quote as a flag byte, 0 for null and 1 for present, with the
 * FfiConverterTypeQuote encoding following only when present.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeQuote: FfiConverterRustBuffer<Quote?> {
    override fun read(buf: ByteBuffer): Quote? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeQuote.read(buf)
    }

    override fun allocationSize(value: Quote?): ULong {
        if (value == null) {
            return 1UL
        } else {
            // Null takes 1 byte; a present Quote adds its own size to that.
            return 1UL + FfiConverterTypeQuote.allocationSize(value)
        }
    }

    override fun write(value: Quote?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeQuote.write(value, buf)
        }
    }
}
