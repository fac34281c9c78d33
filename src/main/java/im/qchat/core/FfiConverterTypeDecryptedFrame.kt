/*
 * Serializes a DecryptedFrame as its data bytes followed by leaf as an unsigned 32-bit int, and is
 * the converter FfiConverterTypeDecryptResult uses for an Ok payload.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterTypeDecryptedFrame: FfiConverterRustBuffer<DecryptedFrame> {
    override fun read(buf: ByteBuffer): DecryptedFrame {
        return DecryptedFrame(
            FfiConverterByteArray.read(buf),
            FfiConverterUInt.read(buf),
        )
    }

    /**
     * Only data's length makes this size vary.
     */
    override fun allocationSize(value: DecryptedFrame) = (
            FfiConverterByteArray.allocationSize(value.`data`) +
            FfiConverterUInt.allocationSize(value.`leaf`)
    )

    override fun write(value: DecryptedFrame, buf: ByteBuffer) {
        FfiConverterByteArray.write(value.`data`, buf)
        FfiConverterUInt.write(value.`leaf`, buf)
    }
}
