/*
 * Encodes and decodes a PrivateNoteLink as id, url and then expiresAt, with each field handled by
 * the converter for its type.
 */
package im.qchat.core

import java.nio.ByteBuffer

/** @suppress */
public object FfiConverterTypePrivateNoteLink: FfiConverterRustBuffer<PrivateNoteLink> {
  /**
   * The fields are positional, so this must consume them in the same id, url, expiresAt order that
   * write produces.
   */
  override fun read(buf: ByteBuffer): PrivateNoteLink {
      return PrivateNoteLink(
          id = FfiConverterString.read(buf),
          url = FfiConverterString.read(buf),
          expiresAt = FfiConverterLong.read(buf),
      )
    }

    /**
     * The size is the two strings' encoded sizes plus the size of the Long.
     */
    override fun allocationSize(value: PrivateNoteLink): ULong {
        return (
            FfiConverterString.allocationSize(value.id) +
            FfiConverterString.allocationSize(value.url) +
            FfiConverterLong.allocationSize(value.expiresAt)
        )
    }

    override fun write(value: PrivateNoteLink, buf: ByteBuffer) {
            FfiConverterString.write(value.id, buf)
            FfiConverterString.write(value.url, buf)
            FfiConverterLong.write(value.expiresAt, buf)
    }
}
