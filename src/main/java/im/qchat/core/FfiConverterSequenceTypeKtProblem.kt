/*
 * Converts a list of KtProblem values to and from a buffer. The layout is a 4-byte element count
 * followed by each element, in list order, encoded by FfiConverterTypeKtProblem. The read, write
 * and allocationSize methods must all agree on that layout.
 */
package im.qchat.core

import java.nio.ByteBuffer
import kotlin.ULong

public object FfiConverterSequenceTypeKtProblem: FfiConverterRustBuffer<List<KtProblem>> {
    override fun read(buf: ByteBuffer): List<KtProblem> {
        val len = buf.getInt()
        return List<KtProblem>(len) {
            FfiConverterTypeKtProblem.read(buf)
        }
    }

    override fun allocationSize(value: List<KtProblem>): ULong {
        // An empty list still takes these 4 bytes, which hold the count of zero.
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeKtProblem.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<KtProblem>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeKtProblem.write(it, buf)
        }
    }
}
