/*
 * Encodes a LastBackup as the destination string followed by four unsigned longs: at, storedBytes,
 * messages and mediaFiles. read, allocationSize and write list the fields in the same order.
 */
package im.qchat.core

import java.nio.ByteBuffer

internal object FfiConverterTypeLastBackup : FfiConverterRustBuffer<LastBackup> {
    /**
     * The four unsigned long reads cannot be told apart by type, so their sequence alone decides
     * which value lands in at, storedBytes, messages or mediaFiles.
     */
    override fun read(buf: ByteBuffer) = LastBackup(
        FfiConverterString.read(buf),
        FfiConverterULong.read(buf),
        FfiConverterULong.read(buf),
        FfiConverterULong.read(buf),
        FfiConverterULong.read(buf),
    )

    override fun allocationSize(value: LastBackup) = (
            FfiConverterString.allocationSize(value.`destination`) +
            FfiConverterULong.allocationSize(value.`at`) +
            FfiConverterULong.allocationSize(value.`storedBytes`) +
            FfiConverterULong.allocationSize(value.`messages`) +
            FfiConverterULong.allocationSize(value.`mediaFiles`)
    )

    override fun write(value: LastBackup, buf: ByteBuffer) {
        FfiConverterString.write(value.`destination`, buf)
        FfiConverterULong.write(value.`at`, buf)
        FfiConverterULong.write(value.`storedBytes`, buf)
        FfiConverterULong.write(value.`messages`, buf)
        FfiConverterULong.write(value.`mediaFiles`, buf)
    }
}
