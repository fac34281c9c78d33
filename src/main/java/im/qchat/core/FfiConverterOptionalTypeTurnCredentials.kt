/*
 * Encodes nullable TurnCredentials as a flag byte, 0 for null and 1 for present, then
 * FfiConverterTypeTurnCredentials' encoding only when present.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeTurnCredentials: FfiConverterRustBuffer<TurnCredentials?> {
    override fun read(buf: ByteBuffer): TurnCredentials? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeTurnCredentials.read(buf)
    }

    override fun allocationSize(value: TurnCredentials?): ULong {
        if (value == null) {
            return 1UL
        } else {
            // The size is 1 for the flag plus the inner size, matching the bytes write emits for a
            // present value.
            return 1UL + FfiConverterTypeTurnCredentials.allocationSize(value)
        }
    }

    override fun write(value: TurnCredentials?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeTurnCredentials.write(value, buf)
        }
    }
}
