/*
 * Serializes a MyProfile as two optional strings, name then avatarPath, each of which may be null.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterTypeMyProfile: FfiConverterRustBuffer<MyProfile> {
    override fun read(buf: ByteBuffer): MyProfile {
        return MyProfile(
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
        )
    }

    /**
     * Both fields are nullable, so the size depends on which are present as well as on their
     * lengths.
     */
    override fun allocationSize(value: MyProfile) = (
            FfiConverterOptionalString.allocationSize(value.`name`) +
            FfiConverterOptionalString.allocationSize(value.`avatarPath`)
    )

    override fun write(value: MyProfile, buf: ByteBuffer) {
        FfiConverterOptionalString.write(value.`name`, buf)
        FfiConverterOptionalString.write(value.`avatarPath`, buf)
    }
}
