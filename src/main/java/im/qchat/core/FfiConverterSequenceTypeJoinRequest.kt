/*
 * Reads and writes a List<JoinRequest> as a count followed by the elements, so allocationSize,
 * write and read must agree for the buffer position to line up.
 */
package im.qchat.core

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterSequenceTypeJoinRequest: FfiConverterRustBuffer<List<JoinRequest>> {
    override fun read(buf: ByteBuffer): List<JoinRequest> {
        // A count of zero gives an empty list and reads no further bytes.
        val len = buf.getInt()
        return List<JoinRequest>(len) {
            FfiConverterTypeJoinRequest.read(buf)
        }
    }

    override fun allocationSize(value: List<JoinRequest>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeJoinRequest.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<JoinRequest>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeJoinRequest.write(it, buf)
        }
    }
}
