/*
 * Encodes a nullable CallSignal as one flag byte, 0 meaning null and 1 meaning present, with
 * FfiConverterTypeCallSignal's encoding after it only when present.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeCallSignal: FfiConverterRustBuffer<CallSignal?> {
    override fun read(buf: ByteBuffer): CallSignal? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeCallSignal.read(buf)
    }

    override fun allocationSize(value: CallSignal?): ULong {
        if (value == null) {
            return 1UL
        } else {
            // The flag byte adds 1 to whatever size the inner converter reports.
            return 1UL + FfiConverterTypeCallSignal.allocationSize(value)
        }
    }

    override fun write(value: CallSignal?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeCallSignal.write(value, buf)
        }
    }
}
