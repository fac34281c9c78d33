/*
 * Encodes and decodes a list of LastBackup values as a 4-byte count followed by each element in
 * order. The work for each element is handed to FfiConverterTypeLastBackup.
 */
package im.qchat.core

import java.nio.ByteBuffer
import kotlin.ULong

public object FfiConverterSequenceTypeLastBackup: FfiConverterRustBuffer<List<LastBackup>> {
    override fun read(buf: ByteBuffer): List<LastBackup> {
        val len = buf.getInt()
        return List<LastBackup>(len) {
            FfiConverterTypeLastBackup.read(buf)
        }
    }

    override fun allocationSize(value: List<LastBackup>): ULong {
        val sizeForLength = 4UL
        // For example, two elements sized 10 and 6 bytes give a total of 4 + 10 + 6 = 20 bytes.
        val sizeForItems = value.map { FfiConverterTypeLastBackup.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<LastBackup>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeLastBackup.write(it, buf)
        }
    }
}
