/*
 * Converts between UShort and the two-byte signed Short used on the wire, keeping the 16-bit
 * pattern unchanged in both directions.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterUShort: FfiConverter<UShort, Short> {
    override fun lift(value: Short): UShort {
        return value.toUShort()
    }

    // Truncates to the low 16 bits
    fun lift(value: Int): UShort {
        // For example, 65537 becomes 1 and -1 becomes 65535.
        return value.toUShort()
    }

    override fun read(buf: ByteBuffer): UShort {
        return lift(buf.getShort())
    }

    override fun lower(value: UShort): Short {
        return value.toShort()
    }

    override fun allocationSize(value: UShort) = 2UL

    override fun write(value: UShort, buf: ByteBuffer) {
        buf.putShort(value.toShort())
    }
}
