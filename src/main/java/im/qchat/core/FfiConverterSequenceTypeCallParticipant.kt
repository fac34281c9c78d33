/*
 * Moves lists of CallParticipant through a byte buffer as a 4-byte element count followed by each
 * participant, encoded by FfiConverterTypeCallParticipant.
 */
package im.qchat.core

import java.nio.ByteBuffer

import kotlin.ULong

internal object FfiConverterSequenceTypeCallParticipant : FfiConverterRustBuffer<List<CallParticipant>> {
    override fun read(buf: ByteBuffer): List<CallParticipant> {
        val len = buf.getInt()
        // Elements are read back to back from the buffer's current position, so the count must
        // match the number of elements written; a negative count makes List throw.
        return List(len) {
            FfiConverterTypeCallParticipant.read(buf)
        }
    }

    override fun allocationSize(value: List<CallParticipant>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeCallParticipant.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<CallParticipant>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeCallParticipant.write(it, buf)
        }
    }
}
