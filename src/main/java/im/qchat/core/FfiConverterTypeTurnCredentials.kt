/*
 * Serializes TurnCredentials as a list of URL strings, a username, a credential and an unsigned
 * 64-bit ttl. read, allocationSize and write all follow that order.
 */
package im.qchat.core

import java.nio.ByteBuffer

object FfiConverterTypeTurnCredentials: FfiConverterRustBuffer<TurnCredentials> {
    override fun read(buf: ByteBuffer): TurnCredentials {
        // The ttl comes last through FfiConverterULong, which takes eight bytes. Any change to the
        // field order must be matched in write and allocationSize.
        return TurnCredentials(
            FfiConverterSequenceString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterULong.read(buf),
        )
    }

    override fun allocationSize(value: TurnCredentials): ULong {
        return (
            FfiConverterSequenceString.allocationSize(value.`urls`) +
            FfiConverterString.allocationSize(value.`username`) +
            FfiConverterString.allocationSize(value.`credential`) +
            FfiConverterULong.allocationSize(value.`ttl`)
        )
    }

    override fun write(value: TurnCredentials, buf: ByteBuffer) {
        FfiConverterSequenceString.write(value.`urls`, buf)
        FfiConverterString.write(value.`username`, buf)
        FfiConverterString.write(value.`credential`, buf)
        FfiConverterULong.write(value.`ttl`, buf)
    }
}
