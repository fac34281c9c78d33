/*
 * Serializes HistoryEstimate as three unsigned longs in the order conversations, messages,
 * mediaBytes. read passes them to the constructor by position, so write and allocationSize must
 * keep that same order.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterTypeHistoryEstimate : FfiConverterRustBuffer<HistoryEstimate> {
    override fun read(buf: ByteBuffer): HistoryEstimate {
        return HistoryEstimate(
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
        )
    }

    override fun allocationSize(value: HistoryEstimate): ULong {
        return FfiConverterULong.allocationSize(value.`conversations`) +
            FfiConverterULong.allocationSize(value.`messages`) +
            FfiConverterULong.allocationSize(value.`mediaBytes`)
    }

    /**
     * This field order is the wire layout that read depends on.
     */
    override fun write(value: HistoryEstimate, buf: ByteBuffer) {
        FfiConverterULong.write(value.`conversations`, buf)
        FfiConverterULong.write(value.`messages`, buf)
        FfiConverterULong.write(value.`mediaBytes`, buf)
    }
}
