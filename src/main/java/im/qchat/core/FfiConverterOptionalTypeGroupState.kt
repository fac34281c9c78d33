/*
 * Encodes a nullable GroupState as one flag byte, 0 for null or 1 for present, then the
 * FfiConverterTypeGroupState encoding when present; ChatListItem uses it for its last field.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeGroupState: FfiConverterRustBuffer<GroupState?> {
    override fun read(buf: ByteBuffer): GroupState? {
        // Any nonzero flag counts as present.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeGroupState.read(buf)
    }

    override fun allocationSize(value: GroupState?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeGroupState.allocationSize(value)
        }
    }

    override fun write(value: GroupState?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeGroupState.write(value, buf)
        }
    }
}
