/*
 * Lays out a list of TierStyle as an Int length prefix, followed by each style's encoding from
 * FfiConverterTypeTierStyle in list order.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeTierStyle: FfiConverterRustBuffer<List<TierStyle>> {
    override fun read(buf: ByteBuffer): List<TierStyle> {
        val len = buf.getInt()
        return List<TierStyle>(len) {
            FfiConverterTypeTierStyle.read(buf)
        }
    }

    override fun allocationSize(value: List<TierStyle>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeTierStyle.allocationSize(it) }.sum()
        // Two styles needing 5 and 7 bytes give 4 + 5 + 7 = 16 bytes in total.
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<TierStyle>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeTierStyle.write(it, buf)
        }
    }
}
