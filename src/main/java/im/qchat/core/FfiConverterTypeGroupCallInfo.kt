/*
 * Converts GroupCallInfo values to and from a flat byte buffer for crossing the foreign-function
 * boundary, writing the fields one after another with no names or tags between them. read rebuilds
 * the record by calling each field converter in a fixed order and passing the results positionally
 * to the constructor. allocationSize sums each field's encoded size, and write emits the fields in
 * that same order. All three must list the fields identically, because a reader finds where a
 * field starts only from the sizes of the fields before it.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterTypeGroupCallInfo: FfiConverterRustBuffer<GroupCallInfo> {
    /**
     * Constructor arguments are positional, so this order must match both GroupCallInfo's
     * parameter list and the order used in write.
     */
    override fun read(buf: ByteBuffer): GroupCallInfo {
        return GroupCallInfo(
            FfiConverterByteArray.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterTypeCallPhase.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    override fun allocationSize(value: GroupCallInfo): ULong {
        return (
            FfiConverterByteArray.allocationSize(value.`groupId`) +
            FfiConverterByteArray.allocationSize(value.`callId`) +
            FfiConverterBoolean.allocationSize(value.`video`) +
            FfiConverterULong.allocationSize(value.`startedAtMs`) +
            FfiConverterByteArray.allocationSize(value.`startedBy`) +
            FfiConverterUInt.allocationSize(value.`participants`) +
            FfiConverterUInt.allocationSize(value.`maxParticipants`) +
            FfiConverterTypeCallPhase.allocationSize(value.`phase`) +
            FfiConverterBoolean.allocationSize(value.`ringing`) +
            FfiConverterBoolean.allocationSize(value.`onOtherDevice`)
        )
    }

    override fun write(value: GroupCallInfo, buf: ByteBuffer) {
        FfiConverterByteArray.write(value.`groupId`, buf)
        FfiConverterByteArray.write(value.`callId`, buf)
        FfiConverterBoolean.write(value.`video`, buf)
        FfiConverterULong.write(value.`startedAtMs`, buf)
        FfiConverterByteArray.write(value.`startedBy`, buf)
        FfiConverterUInt.write(value.`participants`, buf)
        FfiConverterUInt.write(value.`maxParticipants`, buf)
        FfiConverterTypeCallPhase.write(value.`phase`, buf)
        FfiConverterBoolean.write(value.`ringing`, buf)
        FfiConverterBoolean.write(value.`onOtherDevice`, buf)
    }
}
