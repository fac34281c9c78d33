/*
 * Converts a Device to and from a byte buffer as seven fields: deviceNo as a UShort, the platform
 * and name strings, three booleans and an optional lastActiveAt. read, write and allocationSize
 * follow the same order, with lastActiveAt placed between thisDevice and canRemove.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterTypeDevice: FfiConverterRustBuffer<Device> {
    override fun read(buf: ByteBuffer): Device {
        // Three of the reads are Boolean, so a misordered holdsAik, thisDevice or canRemove would
        // not fail, only swap values.
        return Device(
            FfiConverterUShort.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterOptionalULong.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    override fun allocationSize(value: Device) = (
            FfiConverterUShort.allocationSize(value.`deviceNo`) +
            FfiConverterString.allocationSize(value.`platform`) +
            FfiConverterString.allocationSize(value.`name`) +
            FfiConverterBoolean.allocationSize(value.`holdsAik`) +
            FfiConverterBoolean.allocationSize(value.`thisDevice`) +
            FfiConverterOptionalULong.allocationSize(value.`lastActiveAt`) +
            FfiConverterBoolean.allocationSize(value.`canRemove`)
    )

    override fun write(value: Device, buf: ByteBuffer) {
        FfiConverterUShort.write(value.`deviceNo`, buf)
        FfiConverterString.write(value.`platform`, buf)
        FfiConverterString.write(value.`name`, buf)
        FfiConverterBoolean.write(value.`holdsAik`, buf)
        FfiConverterBoolean.write(value.`thisDevice`, buf)
        FfiConverterOptionalULong.write(value.`lastActiveAt`, buf)
        FfiConverterBoolean.write(value.`canRemove`, buf)
    }
}
