/*
 * Converts GroupInfo, the largest of these records, to and from a flat byte buffer as twenty
 * fields laid end to end with no names or tags. read decodes each field with its own converter and
 * passes the values positionally to the GroupInfo constructor. allocationSize sums the encoded
 * sizes so the buffer can be sized before write fills it in the same order. Nested values such as
 * settings, the member lists, the optional role, state and problem are handled by their own
 * converters, so this object only fixes the order in which they appear.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterTypeGroupInfo: FfiConverterRustBuffer<GroupInfo> {
    override fun read(buf: ByteBuffer): GroupInfo {
        // Optional and sequence fields such as avatarPath, members, myRole, inviter, movedTo and
        // pending give the encoding a variable length. Where each later field starts therefore
        // depends on the data before it, and any reordering here must be mirrored in write.
        return GroupInfo(
            FfiConverterByteArray.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterTypeGroupSettings.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterSequenceTypeGroupMember.read(buf),
            FfiConverterOptionalTypeGroupRole.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterTypeGroupState.read(buf),
            FfiConverterTypeGroupProblem.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterOptionalByteArray.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterOptionalByteArray.read(buf),
            FfiConverterSequenceTypeNotAddedMember.read(buf),
        )
    }

    /**
     * This must return exactly the number of bytes that write produces for the same value,
     * including the variable-length strings, optionals and sequences.
     */
    override fun allocationSize(value: GroupInfo): ULong {
        return (
            FfiConverterByteArray.allocationSize(value.`groupId`) +
            FfiConverterString.allocationSize(value.`title`) +
            FfiConverterString.allocationSize(value.`description`) +
            FfiConverterOptionalString.allocationSize(value.`avatarPath`) +
            FfiConverterTypeGroupSettings.allocationSize(value.`settings`) +
            FfiConverterUInt.allocationSize(value.`memberCap`) +
            FfiConverterUInt.allocationSize(value.`memberCount`) +
            FfiConverterSequenceTypeGroupMember.allocationSize(value.`members`) +
            FfiConverterOptionalTypeGroupRole.allocationSize(value.`myRole`) +
            FfiConverterBoolean.allocationSize(value.`canEditInfo`) +
            FfiConverterBoolean.allocationSize(value.`canAddMembers`) +
            FfiConverterBoolean.allocationSize(value.`canSend`) +
            FfiConverterBoolean.allocationSize(value.`receiptsAndTyping`) +
            FfiConverterTypeGroupState.allocationSize(value.`state`) +
            FfiConverterTypeGroupProblem.allocationSize(value.`problem`) +
            FfiConverterBoolean.allocationSize(value.`accepted`) +
            FfiConverterOptionalByteArray.allocationSize(value.`inviter`) +
            FfiConverterULong.allocationSize(value.`joinedAt`) +
            FfiConverterOptionalByteArray.allocationSize(value.`movedTo`) +
            FfiConverterSequenceTypeNotAddedMember.allocationSize(value.`pending`)
        )
    }

    override fun write(value: GroupInfo, buf: ByteBuffer) {
        FfiConverterByteArray.write(value.`groupId`, buf)
        FfiConverterString.write(value.`title`, buf)
        FfiConverterString.write(value.`description`, buf)
        FfiConverterOptionalString.write(value.`avatarPath`, buf)
        FfiConverterTypeGroupSettings.write(value.`settings`, buf)
        // memberCap and memberCount are both UInts of the same width. Swapping these two lines,
        // here or in read, would still decode without error but would silently exchange the two
        // values.
        FfiConverterUInt.write(value.`memberCap`, buf)
        FfiConverterUInt.write(value.`memberCount`, buf)
        FfiConverterSequenceTypeGroupMember.write(value.`members`, buf)
        FfiConverterOptionalTypeGroupRole.write(value.`myRole`, buf)
        FfiConverterBoolean.write(value.`canEditInfo`, buf)
        FfiConverterBoolean.write(value.`canAddMembers`, buf)
        FfiConverterBoolean.write(value.`canSend`, buf)
        FfiConverterBoolean.write(value.`receiptsAndTyping`, buf)
        FfiConverterTypeGroupState.write(value.`state`, buf)
        FfiConverterTypeGroupProblem.write(value.`problem`, buf)
        FfiConverterBoolean.write(value.`accepted`, buf)
        FfiConverterOptionalByteArray.write(value.`inviter`, buf)
        FfiConverterULong.write(value.`joinedAt`, buf)
        FfiConverterOptionalByteArray.write(value.`movedTo`, buf)
        FfiConverterSequenceTypeNotAddedMember.write(value.`pending`, buf)
    }
}
