/*
 * Serializes a SenderKey as epoch, leaf and baseKey in that order, delegating each to its type's
 * converter; allocationSize sums the same three sizes so the buffer can be sized before write.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterTypeSenderKey: FfiConverterRustBuffer<SenderKey> {
    /**
     * This order puts epoch before leaf, the reverse of ReceiveKey's converter, so the two layouts
     * are not interchangeable.
     */
    override fun read(buf: ByteBuffer): SenderKey {
        return SenderKey(
            FfiConverterULong.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterByteArray.read(buf),
        )
    }

    override fun allocationSize(value: SenderKey) = (
            FfiConverterULong.allocationSize(value.epoch)
            + FfiConverterUInt.allocationSize(value.leaf)
            + FfiConverterByteArray.allocationSize(value.baseKey)
    )

    override fun write(value: SenderKey, buf: ByteBuffer) {
        FfiConverterULong.write(value.epoch, buf)
        FfiConverterUInt.write(value.leaf, buf)
        FfiConverterByteArray.write(value.baseKey, buf)
    }
}
