/*
 * Serializes AccountInfo as its accountId byte array, then deviceNo as an unsigned short, then the
 * historyOffered byte, with read, allocationSize and write following that same order.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterTypeAccountInfo: FfiConverterRustBuffer<AccountInfo> {
    override fun read(buf: ByteBuffer): AccountInfo {
        // Arguments are positional, so this order must match both write and the AccountInfo
        // constructor.
        return AccountInfo(
            FfiConverterByteArray.read(buf),
            FfiConverterUShort.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    override fun allocationSize(value: AccountInfo) = (
            FfiConverterByteArray.allocationSize(value.`accountId`) +
            FfiConverterUShort.allocationSize(value.`deviceNo`) +
            FfiConverterBoolean.allocationSize(value.`historyOffered`)
    )

    override fun write(value: AccountInfo, buf: ByteBuffer) {
        FfiConverterByteArray.write(value.`accountId`, buf)
        FfiConverterUShort.write(value.`deviceNo`, buf)
        FfiConverterBoolean.write(value.`historyOffered`, buf)
    }
}
