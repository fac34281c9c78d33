/*
 * Encodes JoinRequestStatus as a four-byte int equal to its ordinal plus one.
 */
package im.qchat.core

import java.nio.ByteBuffer

internal object FfiConverterTypeJoinRequestStatus : FfiConverterRustBuffer<JoinRequestStatus> {
    override fun read(buf: ByteBuffer) = try {
        // Reading subtracts one, so an incoming 0 or a value above the number of constants fails
        // the index and is rethrown.
        JoinRequestStatus.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: JoinRequestStatus) = 4UL

    override fun write(value: JoinRequestStatus, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
