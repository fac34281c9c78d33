/*
 * Serializes the GroupCallEvent variants through a byte buffer as a 4-byte tag from 1 to 7
 * followed by that variant's fields, each handed to its own converter. Every variant starts with
 * groupId and callId as byte arrays, and the remaining fields differ. read, write and
 * allocationSize share one layout: a variant's tag, field order and field set must match in all
 * three, or reads would pick the wrong variant or consume bytes meant for the next field.
 */
package im.qchat.core

import java.nio.ByteBuffer

object FfiConverterTypeGroupCallEvent : FfiConverterRustBuffer<GroupCallEvent> {
    /**
     * The tag is consumed first, and the branch then reads fields strictly in the order write
     * emitted them, since positional reads carry no field names to line back up on.
     */
    override fun read(buf: ByteBuffer): GroupCallEvent = when (buf.getInt()) {
        1 -> GroupCallEvent.Started(
            FfiConverterByteArray.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterBoolean.read(buf),
        )

        // Ringing is the only variant with four fields: the video flag sits between callId and the
        // caller bytes.
        2 -> GroupCallEvent.Ringing(
            FfiConverterByteArray.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterByteArray.read(buf),
        )

        // The stop reason is decoded by the RingStop converter, which handles its own encoding.
        3 -> GroupCallEvent.RingingStopped(
            FfiConverterByteArray.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterTypeRingStop.read(buf),
        )

        // Updated and Joined carry identical payloads, so only the tag tells them apart.
        4 -> GroupCallEvent.Updated(
            FfiConverterByteArray.read(buf),
            FfiConverterByteArray.read(buf),
        )

        5 -> GroupCallEvent.Joined(
            FfiConverterByteArray.read(buf),
            FfiConverterByteArray.read(buf),
        )

        6 -> GroupCallEvent.Left(
            FfiConverterByteArray.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterTypeCallEndReason.read(buf),
        )

        // Ended's third field is the durationS value, read by the unsigned-int converter.
        7 -> GroupCallEvent.Ended(
            FfiConverterByteArray.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterUInt.read(buf),
        )

        else -> throw RuntimeException("invalid enum value, something is very wrong!!")
    }

    /**
     * The size is 4 bytes for the tag plus the sum of the field converters' sizes. For example, an
     * Updated whose two ids size to a and b needs 4 + a + b bytes. It must cover exactly what
     * write puts out for the same variant.
     */
    override fun allocationSize(value: GroupCallEvent) = when (value) {
        is GroupCallEvent.Started -> (
                4uL
                        + FfiConverterByteArray.allocationSize(value.groupId)
                        + FfiConverterByteArray.allocationSize(value.callId)
                        + FfiConverterBoolean.allocationSize(value.ring)
                )

        is GroupCallEvent.Ringing -> (
                4uL
                        + FfiConverterByteArray.allocationSize(value.groupId)
                        + FfiConverterByteArray.allocationSize(value.callId)
                        + FfiConverterBoolean.allocationSize(value.video)
                        + FfiConverterByteArray.allocationSize(value.caller)
                )

        is GroupCallEvent.RingingStopped -> (
                4uL
                        + FfiConverterByteArray.allocationSize(value.groupId)
                        + FfiConverterByteArray.allocationSize(value.callId)
                        + FfiConverterTypeRingStop.allocationSize(value.why)
                )

        is GroupCallEvent.Updated -> (
                4uL
                        + FfiConverterByteArray.allocationSize(value.groupId)
                        + FfiConverterByteArray.allocationSize(value.callId)
                )

        is GroupCallEvent.Joined -> (
                4uL
                        + FfiConverterByteArray.allocationSize(value.groupId)
                        + FfiConverterByteArray.allocationSize(value.callId)
                )

        is GroupCallEvent.Left -> (
                4uL
                        + FfiConverterByteArray.allocationSize(value.groupId)
                        + FfiConverterByteArray.allocationSize(value.callId)
                        + FfiConverterTypeCallEndReason.allocationSize(value.reason)
                )

        is GroupCallEvent.Ended -> (
                4uL
                        + FfiConverterByteArray.allocationSize(value.groupId)
                        + FfiConverterByteArray.allocationSize(value.callId)
                        + FfiConverterUInt.allocationSize(value.durationS)
                )
    }

    /**
     * Each branch writes the variant's tag first, then its fields in the order read expects, so a
     * tag change here must be mirrored in read.
     */
    override fun write(value: GroupCallEvent, buf: ByteBuffer) {
        when (value) {
            is GroupCallEvent.Started -> {
                buf.putInt(1)
                FfiConverterByteArray.write(value.groupId, buf)
                FfiConverterByteArray.write(value.callId, buf)
                FfiConverterBoolean.write(value.ring, buf)
            }

            is GroupCallEvent.Ringing -> {
                buf.putInt(2)
                FfiConverterByteArray.write(value.groupId, buf)
                FfiConverterByteArray.write(value.callId, buf)
                FfiConverterBoolean.write(value.video, buf)
                FfiConverterByteArray.write(value.caller, buf)
            }

            is GroupCallEvent.RingingStopped -> {
                buf.putInt(3)
                FfiConverterByteArray.write(value.groupId, buf)
                FfiConverterByteArray.write(value.callId, buf)
                FfiConverterTypeRingStop.write(value.why, buf)
            }

            is GroupCallEvent.Updated -> {
                buf.putInt(4)
                FfiConverterByteArray.write(value.groupId, buf)
                FfiConverterByteArray.write(value.callId, buf)
            }

            is GroupCallEvent.Joined -> {
                buf.putInt(5)
                FfiConverterByteArray.write(value.groupId, buf)
                FfiConverterByteArray.write(value.callId, buf)
            }

            is GroupCallEvent.Left -> {
                buf.putInt(6)
                FfiConverterByteArray.write(value.groupId, buf)
                FfiConverterByteArray.write(value.callId, buf)
                FfiConverterTypeCallEndReason.write(value.reason, buf)
            }

            is GroupCallEvent.Ended -> {
                // Tag 7 pairs with the Ended branch of read, which decodes the trailing value as
                // an unsigned int.
                buf.putInt(7)
                FfiConverterByteArray.write(value.groupId, buf)
                FfiConverterByteArray.write(value.callId, buf)
                FfiConverterUInt.write(value.durationS, buf)
            }
        }
    }

}
