/*
 * Maps TrackContext variants to and from a four-byte int through their ordinals.
 */
package im.qchat.core

import java.nio.ByteBuffer

object FfiConverterTypeTrackContext: FfiConverterRustBuffer<TrackContext> {
    // Enum variants are encoded 1-based on the wire
    override fun read(buf: ByteBuffer): TrackContext {
        return try {
            // Wire value 1 selects the first variant, while 0 gives index -1 and is rethrown
            // below.
            TrackContext.values()[buf.getInt() - 1]
        } catch (e: IndexOutOfBoundsException) {
            throw RuntimeException("invalid enum value, something is very wrong!!", e)
        }
    }

    override fun allocationSize(value: TrackContext) = 4UL

    override fun write(value: TrackContext, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
