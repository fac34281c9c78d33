/*
 * Passes a QClient across the boundary as a Long handle, which takes eight bytes when stored in a
 * buffer.
 */
package im.qchat.core

import java.nio.ByteBuffer

/** @suppress */
public object FfiConverterTypeQClient: FfiConverter<QClient, Long> {

  override fun lift(value: Long): QClient {
      return QClient(UniffiWithHandle, value)
  }

  override fun read(buf: ByteBuffer): QClient {
      return lift(buf.getLong())
  }

  /**
   * The value handed out is the result of uniffiCloneHandle, and write stores exactly that value.
   */
  override fun lower(value: QClient): Long {
      return value.uniffiCloneHandle()
  }

  override fun allocationSize(value: QClient) = ULong.SIZE_BYTES.toULong()

  override fun write(value: QClient, buf: ByteBuffer) {
        buf.putLong(lower(value))
  }
}
