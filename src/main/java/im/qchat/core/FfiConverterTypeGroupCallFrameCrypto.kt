/*
 * Passes GroupCallFrameCrypto objects across the boundary as 64-bit handles. lower hands out the
 * handle from uniffiCloneHandle, lift wraps a handle in a new object, and buffer reads and writes
 * carry that long in 8 bytes.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterTypeGroupCallFrameCrypto: FfiConverter<GroupCallFrameCrypto, Long> {
  override fun lower(value: GroupCallFrameCrypto): Long {
    return value.uniffiCloneHandle()
  }

  override fun lift(value: Long): GroupCallFrameCrypto {
    return GroupCallFrameCrypto(UniffiWithHandle, value)
  }

  override fun read(buf: ByteBuffer): GroupCallFrameCrypto {
    // The object travels as its raw 64-bit handle.
    return lift(buf.getLong())
  }

  override fun allocationSize(value: GroupCallFrameCrypto) = 8UL

  override fun write(value: GroupCallFrameCrypto, buf: ByteBuffer) {
    buf.putLong(lower(value))
  }
}
