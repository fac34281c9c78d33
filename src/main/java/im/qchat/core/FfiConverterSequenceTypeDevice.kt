/*
 * Serializes a list of Device into a byte buffer and back, writing a 4-byte count and then each
 * device in order through FfiConverterTypeDevice.
 */
package im.qchat.core

import java.nio.ByteBuffer

import kotlin.ULong

internal object FfiConverterSequenceTypeDevice : FfiConverterRustBuffer<List<Device>> {
    override fun read(buf: ByteBuffer): List<Device> {
        val len = buf.getInt()
        return List(len) {
            FfiConverterTypeDevice.read(buf)
        }
    }

    override fun allocationSize(value: List<Device>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeDevice.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<Device>, buf: ByteBuffer) {
        // The count goes first so that read knows how many devices follow, since the items carry
        // no end marker.
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterTypeDevice.write(it, buf)
        }
    }
}
