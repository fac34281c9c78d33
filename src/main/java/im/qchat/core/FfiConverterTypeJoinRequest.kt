/*
 * Moves a JoinRequest through a byte buffer as the accountId byte array followed by the receivedAt
 * unsigned long. read, write and allocationSize share this order, so reordering one breaks the
 * others.
 */
package im.qchat.core

import java.nio.ByteBuffer

internal object FfiConverterTypeJoinRequest : FfiConverterRustBuffer<JoinRequest> {
    override fun read(buf: ByteBuffer) = JoinRequest(
        FfiConverterByteArray.read(buf),
        FfiConverterULong.read(buf),
    )

    override fun allocationSize(value: JoinRequest) = (
            FfiConverterByteArray.allocationSize(value.`accountId`) +
            FfiConverterULong.allocationSize(value.`receivedAt`)
    )

    override fun write(value: JoinRequest, buf: ByteBuffer) {
        FfiConverterByteArray.write(value.`accountId`, buf)
        FfiConverterULong.write(value.`receivedAt`, buf)
    }
}
