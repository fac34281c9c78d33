/*
 * Encodes a nullable GroupSystemEvent as a flag byte, 0 for null and 1 for present, followed by
 * FfiConverterTypeGroupSystemEvent's bytes only when present.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeGroupSystemEvent: FfiConverterRustBuffer<GroupSystemEvent?> {
    override fun read(buf: ByteBuffer): GroupSystemEvent? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeGroupSystemEvent.read(buf)
    }

    override fun allocationSize(value: GroupSystemEvent?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeGroupSystemEvent.allocationSize(value)
        }
    }

    override fun write(value: GroupSystemEvent?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            // The flag goes first because read checks it before deciding whether a value follows.
            buf.put(1)
            FfiConverterTypeGroupSystemEvent.write(value, buf)
        }
    }
}
