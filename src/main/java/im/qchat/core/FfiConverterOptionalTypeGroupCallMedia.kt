/*
 * Encodes a nullable GroupCallMedia as a flag byte, 0 for null and 1 for present, followed by
 * FfiConverterTypeGroupCallMedia's encoding when present.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeGroupCallMedia: FfiConverterRustBuffer<GroupCallMedia?> {
    override fun read(buf: ByteBuffer): GroupCallMedia? {
        // A zero flag returns null without touching any further bytes; any other flag reads the
        // value.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeGroupCallMedia.read(buf)
    }

    override fun allocationSize(value: GroupCallMedia?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeGroupCallMedia.allocationSize(value)
        }
    }

    override fun write(value: GroupCallMedia?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeGroupCallMedia.write(value, buf)
        }
    }
}
