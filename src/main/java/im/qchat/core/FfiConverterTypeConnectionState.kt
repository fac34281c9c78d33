/*
 * Encodes a ConnectionState as a 4-byte int, its ordinal plus one, and decodes it back.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterTypeConnectionState: FfiConverterRustBuffer<ConnectionState> {
    override fun read(buf: ByteBuffer) = try {
        // A stored 1 picks the first constant; a stored 0 gives index -1 and throws.
        ConnectionState.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: ConnectionState) = 4UL

    override fun write(value: ConnectionState, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
