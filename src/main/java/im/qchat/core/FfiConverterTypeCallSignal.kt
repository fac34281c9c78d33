/*
 * Serializes the CallSignal variants to and from a ByteBuffer as a 4-byte tag from 1 to 6 followed
 * by that variant's fields. read switches on the tag to choose the variant. write emits the
 * matching tag and then the same fields in the same order. allocationSize adds 4 bytes for the tag
 * to the sizes of the fields. All three methods must agree on tag numbers and field order, since
 * the bytes carry no variant or field names.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterTypeCallSignal : FfiConverterRustBuffer<CallSignal> {
    override fun read(buf: ByteBuffer): CallSignal {
        // The tag is taken from the buffer first, and each branch then reads its fields directly
        // after it. The buffer position must therefore sit on a tag when read is called, and any
        // tag outside 1 to 6 ends in a RuntimeException.
        return when (buf.getInt()) {
            1 -> CallSignal.Offer(
            FfiConverterULong.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterString.read(buf),
            )
            2 -> CallSignal.Answer(
            FfiConverterULong.read(buf),
            FfiConverterString.read(buf),
            )
            3 -> CallSignal.Ice(
            FfiConverterULong.read(buf),
            FfiConverterSequenceString.read(buf),
            )
            4 -> CallSignal.Hangup(
            FfiConverterULong.read(buf),
            FfiConverterTypeHangupReason.read(buf),
            )
            5 -> CallSignal.Busy(
            FfiConverterULong.read(buf),
            )
            // Renegotiate reads answer before video, while Offer has no answer field at all.
            // Confusing tags 1 and 6 would therefore shift every byte that follows.
            6 -> CallSignal.Renegotiate(
            FfiConverterULong.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterString.read(buf),
            )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * For example, a Busy signal needs 4 bytes for its tag plus whatever the ULong converter
     * reports for callId. Because this when is used as an expression over the variants, a new
     * variant without a branch here would fail to compile.
     */
    override fun allocationSize(value: CallSignal) = when(value) {
        is CallSignal.Offer -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL +
            FfiConverterULong.allocationSize(value.`callId`) +
            FfiConverterBoolean.allocationSize(value.`video`) +
            FfiConverterString.allocationSize(value.`sdp`)
        )
        is CallSignal.Answer -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL +
            FfiConverterULong.allocationSize(value.`callId`) +
            FfiConverterString.allocationSize(value.`sdp`)
        )
        is CallSignal.Ice -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL +
            FfiConverterULong.allocationSize(value.`callId`) +
            FfiConverterSequenceString.allocationSize(value.`candidates`)
        )
        is CallSignal.Hangup -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL +
            FfiConverterULong.allocationSize(value.`callId`) +
            FfiConverterTypeHangupReason.allocationSize(value.`reason`)
        )
        is CallSignal.Busy -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL +
            FfiConverterULong.allocationSize(value.`callId`)
        )
        is CallSignal.Renegotiate -> (
            // Add the size for the Int that specifies the variant plus the size needed for all fields
            4UL +
            FfiConverterULong.allocationSize(value.`callId`) +
            FfiConverterBoolean.allocationSize(value.`answer`) +
            FfiConverterBoolean.allocationSize(value.`video`) +
            FfiConverterString.allocationSize(value.`sdp`)
        )
    }

    override fun write(value: CallSignal, buf: ByteBuffer) {
        when(value) {
            is CallSignal.Offer -> {
                // Tag 1 here must match the Offer case in read, and each variant's tag in write
                // mirrors its number there.
                buf.putInt(1)
                FfiConverterULong.write(value.`callId`, buf)
                FfiConverterBoolean.write(value.`video`, buf)
                FfiConverterString.write(value.`sdp`, buf)
                Unit
            }
            is CallSignal.Answer -> {
                buf.putInt(2)
                FfiConverterULong.write(value.`callId`, buf)
                FfiConverterString.write(value.`sdp`, buf)
                Unit
            }
            is CallSignal.Ice -> {
                buf.putInt(3)
                FfiConverterULong.write(value.`callId`, buf)
                FfiConverterSequenceString.write(value.`candidates`, buf)
                Unit
            }
            is CallSignal.Hangup -> {
                // A Hangup is written as tag 4, then callId, then the reason through its own
                // converter, which is the same order read uses for case 4.
                buf.putInt(4)
                FfiConverterULong.write(value.`callId`, buf)
                FfiConverterTypeHangupReason.write(value.`reason`, buf)
                Unit
            }
            is CallSignal.Busy -> {
                buf.putInt(5)
                FfiConverterULong.write(value.`callId`, buf)
                Unit
            }
            is CallSignal.Renegotiate -> {
                // answer is written before video so that it lines up with the order read uses for
                // tag 6.
                buf.putInt(6)
                FfiConverterULong.write(value.`callId`, buf)
                FfiConverterBoolean.write(value.`answer`, buf)
                FfiConverterBoolean.write(value.`video`, buf)
                FfiConverterString.write(value.`sdp`, buf)
                Unit
            }
        }.let { /* using the `when` as an expression makes it exhaustive */ }
    }
}
