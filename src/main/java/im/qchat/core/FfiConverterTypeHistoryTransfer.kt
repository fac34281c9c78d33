/*
 * Serializes HistoryTransfer to and from a byte buffer as an unsigned int for days followed by a
 * boolean for includeMedia. read, write and allocationSize must all keep that field order.
 */
package im.qchat.core

import java.nio.ByteBuffer

internal object FfiConverterTypeHistoryTransfer : FfiConverterRustBuffer<HistoryTransfer> {
    override fun read(buf: ByteBuffer) = HistoryTransfer(
        FfiConverterUInt.read(buf),
        FfiConverterBoolean.read(buf),
    )

    override fun allocationSize(value: HistoryTransfer) = (
            FfiConverterUInt.allocationSize(value.`days`) +
            FfiConverterBoolean.allocationSize(value.`includeMedia`)
    )

    override fun write(value: HistoryTransfer, buf: ByteBuffer) {
        FfiConverterUInt.write(value.`days`, buf)
        FfiConverterBoolean.write(value.`includeMedia`, buf)
    }
}
