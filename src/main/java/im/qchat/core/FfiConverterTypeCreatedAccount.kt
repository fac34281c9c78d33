/*
 * Serializes a CreatedAccount as account id bytes, an unsigned 16-bit deviceNo, the licenseTier
 * string and the list of recovery word strings, in that order for read, write and allocationSize
 * alike.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterTypeCreatedAccount: FfiConverterRustBuffer<CreatedAccount> {
    override fun read(buf: ByteBuffer): CreatedAccount {
        return CreatedAccount(
            FfiConverterByteArray.read(buf),
            FfiConverterUShort.read(buf),
            FfiConverterString.read(buf),
            FfiConverterSequenceString.read(buf),
        )
    }

    /**
     * The recoveryWords share grows with both the number of words and the length of each one.
     */
    override fun allocationSize(value: CreatedAccount) = (
            FfiConverterByteArray.allocationSize(value.`accountId`) +
            FfiConverterUShort.allocationSize(value.`deviceNo`) +
            FfiConverterString.allocationSize(value.`licenseTier`) +
            FfiConverterSequenceString.allocationSize(value.`recoveryWords`)
    )

    override fun write(value: CreatedAccount, buf: ByteBuffer) {
        FfiConverterByteArray.write(value.`accountId`, buf)
        FfiConverterUShort.write(value.`deviceNo`, buf)
        FfiConverterString.write(value.`licenseTier`, buf)
        FfiConverterSequenceString.write(value.`recoveryWords`, buf)
    }
}
