/*
 * Serializes GroupCallRecord to and from a flat byte buffer as nine fields written back to back
 * with no tags. read calls each field converter in turn and hands the results positionally to the
 * constructor. allocationSize adds up each field's encoded size, and write emits the fields in the
 * same sequence. Any change to a field's type or position must be made in all three methods at
 * once, or every later field will be read from the wrong offset.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterTypeGroupCallRecord: FfiConverterRustBuffer<GroupCallRecord> {
    override fun read(buf: ByteBuffer): GroupCallRecord {
        return GroupCallRecord(
            FfiConverterLong.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterUInt.read(buf),
        )
    }

    override fun allocationSize(value: GroupCallRecord): ULong {
        return (
            FfiConverterLong.allocationSize(value.`id`) +
            FfiConverterByteArray.allocationSize(value.`groupId`) +
            FfiConverterByteArray.allocationSize(value.`callId`) +
            FfiConverterBoolean.allocationSize(value.`video`) +
            FfiConverterBoolean.allocationSize(value.`outgoing`) +
            FfiConverterBoolean.allocationSize(value.`joined`) +
            FfiConverterULong.allocationSize(value.`startedAt`) +
            FfiConverterUInt.allocationSize(value.`durationSecs`) +
            FfiConverterUInt.allocationSize(value.`participants`)
        )
    }

    override fun write(value: GroupCallRecord, buf: ByteBuffer) {
        // id is written as a signed Long, unlike the unsigned startedAt and counters that follow,
        // and read must use the same converter for it.
        FfiConverterLong.write(value.`id`, buf)
        FfiConverterByteArray.write(value.`groupId`, buf)
        FfiConverterByteArray.write(value.`callId`, buf)
        FfiConverterBoolean.write(value.`video`, buf)
        FfiConverterBoolean.write(value.`outgoing`, buf)
        FfiConverterBoolean.write(value.`joined`, buf)
        FfiConverterULong.write(value.`startedAt`, buf)
        FfiConverterUInt.write(value.`durationSecs`, buf)
        FfiConverterUInt.write(value.`participants`, buf)
    }
}
