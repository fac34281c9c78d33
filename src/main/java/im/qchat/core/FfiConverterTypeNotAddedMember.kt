/*
 * Serializes a NotAddedMember as account id bytes, optional name and displayName, a NotAddedReason
 * and the willRetry flag.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterTypeNotAddedMember: FfiConverterRustBuffer<NotAddedMember> {
    override fun read(buf: ByteBuffer): NotAddedMember {
        // The reason read goes through FfiConverterTypeNotAddedReason.read, which throws on an int
        // outside that enum's range and so stops the whole record.
        return NotAddedMember(
            FfiConverterByteArray.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterTypeNotAddedReason.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    /**
     * reason always takes 4 bytes, since FfiConverterTypeNotAddedReason.allocationSize is fixed at
     * 4UL; the other fields vary with their content.
     */
    override fun allocationSize(value: NotAddedMember) = (
            FfiConverterByteArray.allocationSize(value.`accountId`) +
            FfiConverterOptionalString.allocationSize(value.`name`) +
            FfiConverterOptionalString.allocationSize(value.`displayName`) +
            FfiConverterTypeNotAddedReason.allocationSize(value.`reason`) +
            FfiConverterBoolean.allocationSize(value.`willRetry`)
    )

    override fun write(value: NotAddedMember, buf: ByteBuffer) {
        FfiConverterByteArray.write(value.`accountId`, buf)
        FfiConverterOptionalString.write(value.`name`, buf)
        FfiConverterOptionalString.write(value.`displayName`, buf)
        FfiConverterTypeNotAddedReason.write(value.`reason`, buf)
        FfiConverterBoolean.write(value.`willRetry`, buf)
    }
}
