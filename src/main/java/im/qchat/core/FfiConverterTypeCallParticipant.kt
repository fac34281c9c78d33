/*
 * Converts a CallParticipant to and from a ByteBuffer by passing its six fields, one after
 * another, to their type converters. Because the bytes hold no field tags, read, allocationSize
 * and write must keep the same field order.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterTypeCallParticipant : FfiConverterRustBuffer<CallParticipant> {
    override fun read(buf: ByteBuffer): CallParticipant {
        // The arguments map to the CallParticipant constructor by position, so reordering them
        // here without changing write would silently swap the three trailing booleans me, blocked
        // and gone.
        return CallParticipant(
            FfiConverterUInt.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterUShort.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    override fun allocationSize(value: CallParticipant) = (
            FfiConverterUInt.allocationSize(value.`leaf`) +
            FfiConverterByteArray.allocationSize(value.`account`) +
            FfiConverterUShort.allocationSize(value.`deviceNo`) +
            FfiConverterBoolean.allocationSize(value.`me`) +
            FfiConverterBoolean.allocationSize(value.`blocked`) +
            FfiConverterBoolean.allocationSize(value.`gone`)
    )

    override fun write(value: CallParticipant, buf: ByteBuffer) {
        FfiConverterUInt.write(value.`leaf`, buf)
        FfiConverterByteArray.write(value.`account`, buf)
        FfiConverterUShort.write(value.`deviceNo`, buf)
        FfiConverterBoolean.write(value.`me`, buf)
        FfiConverterBoolean.write(value.`blocked`, buf)
        FfiConverterBoolean.write(value.`gone`, buf)
    }
}
