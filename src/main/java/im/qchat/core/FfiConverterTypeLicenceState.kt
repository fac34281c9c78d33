/*
 * Encodes LicenceState as a four-byte int equal to its ordinal plus one. Reading subtracts one,
 * and an out-of-range value such as 0 becomes a RuntimeException that wraps the index error.
 */
package im.qchat.core

import java.nio.ByteBuffer

internal object FfiConverterTypeLicenceState : FfiConverterRustBuffer<LicenceState> {
    override fun read(buf: ByteBuffer) = try {
        LicenceState.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: LicenceState) = 4UL

    override fun write(value: LicenceState, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
