/*
 * Converts MediaReport values to and from a tagged layout in a ByteBuffer. A four-byte int tag
 * from 1 to 4 selects the variant, and LeafActive and LeafGone follow it with their leaf number,
 * handled by FfiConverterUInt. read, write and allocationSize must agree on the tag numbers and on
 * the order of each payload.
 */
package im.qchat.core

import java.nio.ByteBuffer

/**
 * FFI marshalling for the UniFFI data enum [im.qchat.core.MediaReport].
 */
public object FfiConverterTypeMediaReport : FfiConverterRustBuffer<MediaReport> {
    /**
     * Reads the tag first, then any payload. Tag 3 yields LeafActive with the next UInt as its
     * leaf, and a tag outside 1 to 4 throws rather than picking a variant.
     */
    override fun read(buf: ByteBuffer): MediaReport =
        when (buf.getInt()) {
            1 -> MediaReport.Connected
            2 -> MediaReport.Disconnected
            3 -> MediaReport.LeafActive(
                FfiConverterUInt.read(buf)
            )
            4 -> MediaReport.LeafGone(
                FfiConverterUInt.read(buf)
            )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }

    /**
     * Four bytes count the int tag, and the leaf variants add the UInt's own size on top of that.
     */
    override fun allocationSize(`value`: MediaReport): ULong =
        when (`value`) {
            is MediaReport.Connected -> 4UL
            is MediaReport.Disconnected -> 4UL
            is MediaReport.LeafActive -> (
                4UL +
                FfiConverterUInt.allocationSize(`value`.`leaf`)
            )
            is MediaReport.LeafGone -> (
                4UL +
                FfiConverterUInt.allocationSize(`value`.`leaf`)
            )
        }

    override fun write(`value`: MediaReport, buf: ByteBuffer) {
        when (`value`) {
            is MediaReport.Connected -> {
                buf.putInt(1)
                Unit
            }
            is MediaReport.Disconnected -> {
                buf.putInt(2)
                Unit
            }
            is MediaReport.LeafActive -> {
                buf.putInt(3)
                FfiConverterUInt.write(`value`.`leaf`, buf)
                Unit
            }
            is MediaReport.LeafGone -> {
                buf.putInt(4)
                FfiConverterUInt.write(`value`.`leaf`, buf)
                Unit
            }
        }
    }
}
