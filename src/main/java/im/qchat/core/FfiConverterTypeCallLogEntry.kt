/*
 * Converts a CallLogEntry record to and from a ByteBuffer by handing each of its nine fields, in a
 * fixed order, to the converter for that field's type. The read, allocationSize and write methods
 * must list the fields in exactly the same order, because the bytes carry no field names and each
 * read simply takes the next bytes in the buffer.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterTypeCallLogEntry : FfiConverterRustBuffer<CallLogEntry> {
    override fun read(buf: ByteBuffer): CallLogEntry {
        // The constructor arguments are positional, so this read order must match CallLogEntry's
        // parameter order as well as the write order below; swapping two same-typed fields such as
        // video and outgoing would go unnoticed at compile time.
        return CallLogEntry(
            FfiConverterLong.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterTypeCallOutcome.read(buf),
        )
    }

    /**
     * Returns the byte count that write will produce, as the sum of each field converter's own
     * size for this value.
     */
    override fun allocationSize(value: CallLogEntry) = (
            FfiConverterLong.allocationSize(value.`id`) +
            FfiConverterByteArray.allocationSize(value.`peer`) +
            FfiConverterULong.allocationSize(value.`callId`) +
            FfiConverterBoolean.allocationSize(value.`video`) +
            FfiConverterBoolean.allocationSize(value.`outgoing`) +
            FfiConverterULong.allocationSize(value.`startedAt`) +
            FfiConverterUInt.allocationSize(value.`durationSecs`) +
            FfiConverterBoolean.allocationSize(value.`missed`) +
            FfiConverterTypeCallOutcome.allocationSize(value.`outcome`)
    )

    override fun write(value: CallLogEntry, buf: ByteBuffer) {
        FfiConverterLong.write(value.`id`, buf)
        FfiConverterByteArray.write(value.`peer`, buf)
        FfiConverterULong.write(value.`callId`, buf)
        FfiConverterBoolean.write(value.`video`, buf)
        FfiConverterBoolean.write(value.`outgoing`, buf)
        FfiConverterULong.write(value.`startedAt`, buf)
        FfiConverterUInt.write(value.`durationSecs`, buf)
        FfiConverterBoolean.write(value.`missed`, buf)
        FfiConverterTypeCallOutcome.write(value.`outcome`, buf)
    }
}
