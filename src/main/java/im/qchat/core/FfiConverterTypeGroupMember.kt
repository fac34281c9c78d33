/*
 * Encodes a GroupMember's eleven fields into a byte buffer and decodes them back, handing each
 * field to the converter for its type. The data has no tags or field names, so read,
 * allocationSize and write depend entirely on walking the fields in one fixed order, from
 * accountId to official. A change to any one of the three methods has to be made to the other two
 * as well.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterTypeGroupMember : FfiConverterRustBuffer<GroupMember> {
    override fun read(buf: ByteBuffer): GroupMember {
        // The four optional strings share one converter type, so swapping name, displayName,
        // avatarPath or badge here would still decode without error but put values into the wrong
        // fields.
        return GroupMember(
            FfiConverterByteArray.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterTypeGroupRole.read(buf),
            FfiConverterSequenceUShort.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    /**
     * Each term matches one write call below. A field added to write but not here would make the
     * reported size too small for what write puts into the buffer.
     */
    override fun allocationSize(value: GroupMember) = (
            FfiConverterByteArray.allocationSize(value.`accountId`) +
            FfiConverterBoolean.allocationSize(value.`isMe`) +
            FfiConverterTypeGroupRole.allocationSize(value.`role`) +
            FfiConverterSequenceUShort.allocationSize(value.`devices`) +
            FfiConverterByteArray.allocationSize(value.`addedBy`) +
            FfiConverterULong.allocationSize(value.`joinedAt`) +
            FfiConverterOptionalString.allocationSize(value.`name`) +
            FfiConverterOptionalString.allocationSize(value.`displayName`) +
            FfiConverterOptionalString.allocationSize(value.`avatarPath`) +
            FfiConverterOptionalString.allocationSize(value.`badge`) +
            FfiConverterBoolean.allocationSize(value.`official`)
    )

    override fun write(value: GroupMember, buf: ByteBuffer) {
        FfiConverterByteArray.write(value.`accountId`, buf)
        FfiConverterBoolean.write(value.`isMe`, buf)
        FfiConverterTypeGroupRole.write(value.`role`, buf)
        // devices goes through the converter for a sequence of UShort values, not the byte array
        // converter used for the account ids.
        FfiConverterSequenceUShort.write(value.`devices`, buf)
        FfiConverterByteArray.write(value.`addedBy`, buf)
        FfiConverterULong.write(value.`joinedAt`, buf)
        FfiConverterOptionalString.write(value.`name`, buf)
        FfiConverterOptionalString.write(value.`displayName`, buf)
        FfiConverterOptionalString.write(value.`avatarPath`, buf)
        FfiConverterOptionalString.write(value.`badge`, buf)
        FfiConverterBoolean.write(value.`official`, buf)
    }
}
