/*
 * Encodes a nullable GroupInfo as a presence byte, 0 for null and 1 otherwise, then the
 * FfiConverterTypeGroupInfo encoding when a value exists.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeGroupInfo: FfiConverterRustBuffer<GroupInfo?> {
    override fun read(buf: ByteBuffer): GroupInfo? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeGroupInfo.read(buf)
    }

    override fun allocationSize(value: GroupInfo?): ULong {
        if (value == null) {
            return 1UL
        } else {
            // Null costs 1 byte; a present value costs 1 more than the inner size.
            return 1UL + FfiConverterTypeGroupInfo.allocationSize(value)
        }
    }

    override fun write(value: GroupInfo?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeGroupInfo.write(value, buf)
        }
    }
}
