/*
 * Encodes a DeviceAllowance as two signed ints, used then max, followed by the canLink boolean.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterTypeDeviceAllowance: FfiConverterRustBuffer<DeviceAllowance> {
    override fun read(buf: ByteBuffer): DeviceAllowance {
        // used and max share a converter, so their order here and in write must match or the two
        // counts trade places with no error.
        return DeviceAllowance(
            FfiConverterInt.read(buf),
            FfiConverterInt.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    override fun allocationSize(value: DeviceAllowance) = (
            FfiConverterInt.allocationSize(value.`used`) +
            FfiConverterInt.allocationSize(value.`max`) +
            FfiConverterBoolean.allocationSize(value.`canLink`)
    )

    override fun write(value: DeviceAllowance, buf: ByteBuffer) {
        FfiConverterInt.write(value.`used`, buf)
        FfiConverterInt.write(value.`max`, buf)
        FfiConverterBoolean.write(value.`canLink`, buf)
    }
}
