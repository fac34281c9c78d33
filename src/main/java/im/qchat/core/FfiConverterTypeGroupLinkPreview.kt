/*
 * Serializes a GroupLinkPreview into a byte buffer and reads it back field by field, handing each
 * field to the converter for its type. Read, allocationSize and write walk the same six fields in
 * the same order: title, memberCount, photoPath, requiresApproval, status, groupId. The buffer
 * carries no field names, so that order is what keeps the three methods in step.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterTypeGroupLinkPreview : FfiConverterRustBuffer<GroupLinkPreview> {
    override fun read(buf: ByteBuffer): GroupLinkPreview {
        // Arguments are read positionally, so their order must match both the constructor's
        // parameter order and the order used by write.
        return GroupLinkPreview(
            FfiConverterString.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterTypeJoinRequestStatus.read(buf),
            FfiConverterOptionalByteArray.read(buf),
        )
    }

    /**
     * Reports the total byte count as the sum of each field's size.
     */
    override fun allocationSize(value: GroupLinkPreview) = (
            FfiConverterString.allocationSize(value.`title`) +
            FfiConverterUInt.allocationSize(value.`memberCount`) +
            FfiConverterOptionalString.allocationSize(value.`photoPath`) +
            FfiConverterBoolean.allocationSize(value.`requiresApproval`) +
            FfiConverterTypeJoinRequestStatus.allocationSize(value.`status`) +
            FfiConverterOptionalByteArray.allocationSize(value.`groupId`)
    )

    override fun write(value: GroupLinkPreview, buf: ByteBuffer) {
        FfiConverterString.write(value.`title`, buf)
        FfiConverterUInt.write(value.`memberCount`, buf)
        FfiConverterOptionalString.write(value.`photoPath`, buf)
        FfiConverterBoolean.write(value.`requiresApproval`, buf)
        FfiConverterTypeJoinRequestStatus.write(value.`status`, buf)
        FfiConverterOptionalByteArray.write(value.`groupId`, buf)
    }
}
