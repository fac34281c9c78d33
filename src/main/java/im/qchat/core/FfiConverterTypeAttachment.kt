/*
 * Serializes an Attachment as fourteen fields written back to back with no separators, so read,
 * allocationSize and write must list them in one order. Fixed-size fields such as id, voice and
 * state sit between length-prefixed strings and byte arrays, so misordering any field shifts every
 * later read.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterTypeAttachment: FfiConverterRustBuffer<Attachment> {
    override fun read(buf: ByteBuffer): Attachment {
        // Arguments are positional, so each read must sit where the matching Attachment
        // constructor parameter is, in the same order write uses.
        return Attachment(
            FfiConverterLong.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterString.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterTypeAttachmentState.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterOptionalULong.read(buf),
        )
    }

    /**
     * For a 100-byte thumbnail, that field adds 4 + 100 = 104; id, state and voice add 8, 4 and 1.
     */
    override fun allocationSize(value: Attachment) = (
            FfiConverterLong.allocationSize(value.`id`) +
            FfiConverterString.allocationSize(value.`contentType`) +
            FfiConverterString.allocationSize(value.`fileName`) +
            FfiConverterULong.allocationSize(value.`size`) +
            FfiConverterUInt.allocationSize(value.`width`) +
            FfiConverterUInt.allocationSize(value.`height`) +
            FfiConverterString.allocationSize(value.`blurhash`) +
            FfiConverterByteArray.allocationSize(value.`thumbnail`) +
            FfiConverterTypeAttachmentState.allocationSize(value.`state`) +
            FfiConverterOptionalString.allocationSize(value.`localPath`) +
            FfiConverterBoolean.allocationSize(value.`voice`) +
            FfiConverterUInt.allocationSize(value.`durationMs`) +
            FfiConverterByteArray.allocationSize(value.`waveform`) +
            FfiConverterOptionalULong.allocationSize(value.`playedAt`)
    )

    override fun write(value: Attachment, buf: ByteBuffer) {
        FfiConverterLong.write(value.`id`, buf)
        FfiConverterString.write(value.`contentType`, buf)
        FfiConverterString.write(value.`fileName`, buf)
        FfiConverterULong.write(value.`size`, buf)
        FfiConverterUInt.write(value.`width`, buf)
        FfiConverterUInt.write(value.`height`, buf)
        FfiConverterString.write(value.`blurhash`, buf)
        FfiConverterByteArray.write(value.`thumbnail`, buf)
        // state is stored as its ordinal plus 1 in a 4-byte Int.
        FfiConverterTypeAttachmentState.write(value.`state`, buf)
        // localPath and playedAt carry a leading flag byte, so a null value costs only 1 byte.
        FfiConverterOptionalString.write(value.`localPath`, buf)
        FfiConverterBoolean.write(value.`voice`, buf)
        FfiConverterUInt.write(value.`durationMs`, buf)
        FfiConverterByteArray.write(value.`waveform`, buf)
        FfiConverterOptionalULong.write(value.`playedAt`, buf)
    }
}
