/*
 * Reads and writes an SfuJoin as seven fields in fixed order: two byte arrays (groupId, callId),
 * two strings (url, token), a UInt, an optional TurnCredentials and a Boolean. read,
 * allocationSize and write each handle the fields in that same sequence, so changing one requires
 * changing all three.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterTypeSfuJoin: FfiConverterRustBuffer<SfuJoin> {
    override fun read(buf: ByteBuffer): SfuJoin {
        return SfuJoin(
            FfiConverterByteArray.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterOptionalTypeTurnCredentials.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    override fun allocationSize(value: SfuJoin) = (
            FfiConverterByteArray.allocationSize(value.groupId)
            + FfiConverterByteArray.allocationSize(value.callId)
            + FfiConverterString.allocationSize(value.url)
            + FfiConverterString.allocationSize(value.token)
            + FfiConverterUInt.allocationSize(value.maxParticipants)
            + FfiConverterOptionalTypeTurnCredentials.allocationSize(value.turn)
            + FfiConverterBoolean.allocationSize(value.video)
    )

    override fun write(value: SfuJoin, buf: ByteBuffer) {
        FfiConverterByteArray.write(value.groupId, buf)
        FfiConverterByteArray.write(value.callId, buf)
        FfiConverterString.write(value.url, buf)
        FfiConverterString.write(value.token, buf)
        FfiConverterUInt.write(value.maxParticipants, buf)
        // turn is nullable and goes through the optional converter, which handles the absent case
        // as well as the present one.
        FfiConverterOptionalTypeTurnCredentials.write(value.turn, buf)
        FfiConverterBoolean.write(value.video, buf)
    }
}
