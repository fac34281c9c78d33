/*
 * Serialises MemberProfile field by field into a ByteBuffer: first the accountId byte array, then
 * four optional strings for name, displayName, avatarPath and badge, and last the official flag.
 * Each field is handled by its own converter, so the layout is simply their outputs joined in that
 * order.
 */
package im.qchat.core

import java.nio.ByteBuffer

/**
 * FFI marshalling for the [MemberProfile] record ([im.qchat.core.MemberProfile]).
 */
public object FfiConverterTypeMemberProfile : FfiConverterRustBuffer<MemberProfile> {
    /**
     * Arguments are passed by position, so this read sequence must stay in step with the
     * constructor's parameter order and with write. Swapping two optional strings would still
     * parse, but it would put values into the wrong fields.
     */
    override fun read(buf: ByteBuffer): MemberProfile =
        MemberProfile(
            FfiConverterByteArray.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterBoolean.read(buf),
        )

    override fun allocationSize(`value`: MemberProfile) =
        FfiConverterByteArray.allocationSize(`value`.`accountId`) +
        FfiConverterOptionalString.allocationSize(`value`.`name`) +
        FfiConverterOptionalString.allocationSize(`value`.`displayName`) +
        FfiConverterOptionalString.allocationSize(`value`.`avatarPath`) +
        FfiConverterOptionalString.allocationSize(`value`.`badge`) +
        FfiConverterBoolean.allocationSize(`value`.`official`)

    override fun write(`value`: MemberProfile, buf: ByteBuffer) {
        FfiConverterByteArray.write(`value`.`accountId`, buf)
        FfiConverterOptionalString.write(`value`.`name`, buf)
        FfiConverterOptionalString.write(`value`.`displayName`, buf)
        FfiConverterOptionalString.write(`value`.`avatarPath`, buf)
        FfiConverterOptionalString.write(`value`.`badge`, buf)
        FfiConverterBoolean.write(`value`.`official`, buf)
    }
}
