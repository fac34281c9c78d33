/*
 * Serializes a ReceiveKey to and from a byte buffer field by field, handing each field to the
 * converter for its type. read, allocationSize and write all walk the same six fields in the same
 * order: leaf, epoch, baseKey, account, deviceNo, muted.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterTypeReceiveKey: FfiConverterRustBuffer<ReceiveKey> {
    override fun read(buf: ByteBuffer): ReceiveKey {
        return ReceiveKey(
            FfiConverterUInt.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterUShort.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    override fun allocationSize(value: ReceiveKey) = (
            FfiConverterUInt.allocationSize(value.leaf)
            + FfiConverterULong.allocationSize(value.epoch)
            + FfiConverterByteArray.allocationSize(value.baseKey)
            + FfiConverterByteArray.allocationSize(value.account)
            + FfiConverterUShort.allocationSize(value.deviceNo)
            + FfiConverterBoolean.allocationSize(value.muted)
    )

    /**
     * The write order must match read exactly, because the buffer carries no field names; swapping
     * two lines would shift every later field on decode.
     */
    override fun write(value: ReceiveKey, buf: ByteBuffer) {
        FfiConverterUInt.write(value.leaf, buf)
        FfiConverterULong.write(value.epoch, buf)
        FfiConverterByteArray.write(value.baseKey, buf)
        FfiConverterByteArray.write(value.account, buf)
        FfiConverterUShort.write(value.deviceNo, buf)
        FfiConverterBoolean.write(value.muted, buf)
    }
}
