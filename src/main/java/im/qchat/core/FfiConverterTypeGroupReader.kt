/*
 * Encodes a GroupReader as its accountId bytes followed by the unsigned 64-bit readAt, and decodes
 * them in that same order. allocationSize sums the sizes of the two fields.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterTypeGroupReader : FfiConverterRustBuffer<GroupReader> {
    override fun read(buf: ByteBuffer): GroupReader {
        return GroupReader(
            FfiConverterByteArray.read(buf),
            FfiConverterULong.read(buf),
        )
    }

    override fun allocationSize(value: GroupReader) = (
            FfiConverterByteArray.allocationSize(value.`accountId`) +
            FfiConverterULong.allocationSize(value.`readAt`)
    )

    /**
     * The order of fields here must match the order used by read above.
     */
    override fun write(value: GroupReader, buf: ByteBuffer) {
        FfiConverterByteArray.write(value.`accountId`, buf)
        FfiConverterULong.write(value.`readAt`, buf)
    }
}
