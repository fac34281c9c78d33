/*
 * Encodes a nullable GroupInviteLink as a flag byte, 0 for null or 1 for present, then
 * FfiConverterTypeGroupInviteLink's bytes only when present.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeGroupInviteLink: FfiConverterRustBuffer<GroupInviteLink?> {
    override fun read(buf: ByteBuffer): GroupInviteLink? {
        // Only 0 means null; any other flag byte leads to reading a link.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeGroupInviteLink.read(buf)
    }

    override fun allocationSize(value: GroupInviteLink?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeGroupInviteLink.allocationSize(value)
        }
    }

    override fun write(value: GroupInviteLink?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeGroupInviteLink.write(value, buf)
        }
    }
}
