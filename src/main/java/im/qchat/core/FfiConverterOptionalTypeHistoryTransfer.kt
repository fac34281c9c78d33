/*
 * Encodes a nullable HistoryTransfer as a flag byte, 0 for null or 1 for present, then
 * FfiConverterTypeHistoryTransfer's encoding when present.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeHistoryTransfer: FfiConverterRustBuffer<HistoryTransfer?> {
    override fun read(buf: ByteBuffer): HistoryTransfer? {
        // A zero flag ends the read at one byte; any other value, not only 1, is taken as present.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeHistoryTransfer.read(buf)
    }

    override fun allocationSize(value: HistoryTransfer?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeHistoryTransfer.allocationSize(value)
        }
    }

    override fun write(value: HistoryTransfer?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeHistoryTransfer.write(value, buf)
        }
    }
}
