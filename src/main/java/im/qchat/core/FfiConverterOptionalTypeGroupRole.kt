/*
 * Encodes a nullable GroupRole as a flag byte, 0 for null and 1 for present, followed by the
 * FfiConverterTypeGroupRole encoding when present.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeGroupRole: FfiConverterRustBuffer<GroupRole?> {
    override fun read(buf: ByteBuffer): GroupRole? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeGroupRole.read(buf)
    }

    override fun allocationSize(value: GroupRole?): ULong {
        if (value == null) {
            return 1UL
        } else {
            // The result is 1 for null, else 1 plus the inner converter's size.
            return 1UL + FfiConverterTypeGroupRole.allocationSize(value)
        }
    }

    override fun write(value: GroupRole?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeGroupRole.write(value, buf)
        }
    }
}
