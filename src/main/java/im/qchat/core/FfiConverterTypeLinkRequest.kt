package im.qchat.core

import java.nio.ByteBuffer

/**
 * FFI marshalling for the object type [im.qchat.core.LinkRequest].
 *
 * Objects are passed as an opaque `Long` handle.
 */
public object FfiConverterTypeLinkRequest : FfiConverter<LinkRequest, Long> {
    /**
     * Passes a cloned handle, so the receiver owns that clone rather than this object's handle.
     */
    override fun lower(`value`: LinkRequest): Long = `value`.uniffiCloneHandle()

    override fun lift(`value`: Long): LinkRequest = LinkRequest(UniffiWithHandle, `value`)

    override fun allocationSize(`value`: LinkRequest) = ULong.SIZE_BYTES.toULong()

    /**
     * A handle travels as 8 bytes, matching allocationSize.
     */
    override fun read(buf: ByteBuffer): LinkRequest = lift(buf.getLong())

    override fun write(`value`: LinkRequest, buf: ByteBuffer) {
        buf.putLong(lower(`value`))
    }
}
