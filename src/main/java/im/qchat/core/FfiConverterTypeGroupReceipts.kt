/*
 * Encodes GroupReceipts as a sequence of GroupReader entries, then the unsigned count "of", then
 * the available flag. read takes them back in that same order.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterTypeGroupReceipts : FfiConverterRustBuffer<GroupReceipts> {
    override fun read(buf: ByteBuffer): GroupReceipts {
        return GroupReceipts(
            FfiConverterSequenceTypeGroupReader.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    /**
     * The readers term depends on the list's contents, so the total grows with the number of
     * readers.
     */
    override fun allocationSize(value: GroupReceipts) = (
            FfiConverterSequenceTypeGroupReader.allocationSize(value.`readers`) +
            FfiConverterUInt.allocationSize(value.`of`) +
            FfiConverterBoolean.allocationSize(value.`available`)
    )

    /**
     * The sequence must be written first because read expects it before the count and the flag.
     */
    override fun write(value: GroupReceipts, buf: ByteBuffer) {
        FfiConverterSequenceTypeGroupReader.write(value.`readers`, buf)
        FfiConverterUInt.write(value.`of`, buf)
        FfiConverterBoolean.write(value.`available`, buf)
    }
}
