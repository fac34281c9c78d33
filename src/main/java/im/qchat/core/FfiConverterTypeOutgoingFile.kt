/*
 * Serializes an OutgoingFile as three strings (path, contentType, fileName), the voice flag,
 * durationMs as an unsigned 32-bit int and the waveform bytes, with read, write and allocationSize
 * all in that order.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterTypeOutgoingFile: FfiConverterRustBuffer<OutgoingFile> {
    override fun read(buf: ByteBuffer): OutgoingFile {
        // The first three reads are all strings, so path, contentType and fileName rely on
        // position alone to land in the right field.
        return OutgoingFile(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterByteArray.read(buf),
        )
    }

    /**
     * waveform's share depends on its byte count.
     */
    override fun allocationSize(value: OutgoingFile) = (
            FfiConverterString.allocationSize(value.`path`) +
            FfiConverterString.allocationSize(value.`contentType`) +
            FfiConverterString.allocationSize(value.`fileName`) +
            FfiConverterBoolean.allocationSize(value.`voice`) +
            FfiConverterUInt.allocationSize(value.`durationMs`) +
            FfiConverterByteArray.allocationSize(value.`waveform`)
    )

    override fun write(value: OutgoingFile, buf: ByteBuffer) {
        FfiConverterString.write(value.`path`, buf)
        FfiConverterString.write(value.`contentType`, buf)
        FfiConverterString.write(value.`fileName`, buf)
        FfiConverterBoolean.write(value.`voice`, buf)
        FfiConverterUInt.write(value.`durationMs`, buf)
        FfiConverterByteArray.write(value.`waveform`, buf)
    }
}
