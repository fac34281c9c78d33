/*
 * Converts a list of ReceiveKey to and from a buffer as a 4-byte count, then every key written or
 * read in sequence through FfiConverterTypeReceiveKey.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeReceiveKey: FfiConverterRustBuffer<List<ReceiveKey>> {
    override fun read(buf: ByteBuffer): List<ReceiveKey> {
        val len = buf.getInt()
        return List<ReceiveKey>(len) {
            FfiConverterTypeReceiveKey.read(buf)
        }
    }

    override fun allocationSize(value: List<ReceiveKey>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeReceiveKey.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<ReceiveKey>, buf: ByteBuffer) {
        // The count goes first because read uses it to know how many keys follow.
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeReceiveKey.write(it, buf)
        }
    }
}
