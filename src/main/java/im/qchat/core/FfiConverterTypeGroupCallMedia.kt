/*
 * Passes GroupCallMedia objects across the boundary as 64-bit handles rather than copying them.
 * Native-backed instances travel as a cloned native handle, while any other implementation is
 * stored in handleMap and referenced by the handle that insert returns.
 */
package im.qchat.core

import java.nio.ByteBuffer

@Suppress("NOTHING_TO_INLINE")
internal object FfiConverterTypeGroupCallMedia: FfiConverter<GroupCallMedia, Long> {
    internal val handleMap = UniffiHandleMap<GroupCallMedia>()

    override fun lower(value: GroupCallMedia): Long {
        if (value is GroupCallMediaImpl) {
            return value.uniffiCloneHandle()
        }
        return handleMap.insert(value)
    }

    override fun lift(value: Long): GroupCallMedia {
        // Handles with the low bit clear belong to native objects; the rest are Kotlin-side handles.
        if (value and 1.toLong() == 0.toLong()) {
            return GroupCallMediaImpl(UniffiWithHandle, value)
        }

        return handleMap.remove(value)
    }

    override fun read(buf: ByteBuffer): GroupCallMedia {
        return lift(buf.getLong())
    }

    /**
     * This is fixed at 8 bytes because read and write each move a single Long.
     */
    override fun allocationSize(value: GroupCallMedia) = 8UL

    override fun write(value: GroupCallMedia, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
