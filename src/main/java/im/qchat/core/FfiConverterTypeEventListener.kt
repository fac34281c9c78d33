package im.qchat.core

import java.nio.ByteBuffer

/**
 * Passes a Kotlin EventListener to native code as a handle into handleMap. The native side calls it
 * back through the vtable registered by uniffiCallbackInterfaceEventListener and frees the handle when
 * it drops it.
 */
public object FfiConverterTypeEventListener: FfiConverter<EventListener, Long> {
    internal val handleMap = UniffiHandleMap<EventListener>()

    override fun lower(value: EventListener): Long {
        return handleMap.insert(value)
    }

    override fun lift(value: Long): EventListener {
        return handleMap.get(value)
    }

    override fun read(buf: ByteBuffer): EventListener {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: EventListener) = 8UL

    override fun write(value: EventListener, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
