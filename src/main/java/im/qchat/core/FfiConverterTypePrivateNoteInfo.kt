/*
 * Turns a PrivateNoteInfo record into bytes and back by passing each of its nine fields to that
 * field's own converter, in one fixed order. read, allocationSize and write must all follow that
 * same sequence. The buffer holds no field names, so if one method reordered the fields, every
 * later field would be read from the wrong position.
 */
package im.qchat.core

import java.nio.ByteBuffer

/** @suppress */
public object FfiConverterTypePrivateNoteInfo: FfiConverterRustBuffer<PrivateNoteInfo> {
  /**
   * Fields are taken from the buffer in declaration order. readAt goes through the optional Long
   * converter, while createdAt and expiresAt use the plain one.
   */
  override fun read(buf: ByteBuffer): PrivateNoteInfo {
      return PrivateNoteInfo(
          id = FfiConverterString.read(buf),
          url = FfiConverterString.read(buf),
          preview = FfiConverterString.read(buf),
          createdAt = FfiConverterLong.read(buf),
          expiresAt = FfiConverterLong.read(buf),
          hasPassword = FfiConverterBoolean.read(buf),
          notifyOnRead = FfiConverterBoolean.read(buf),
          readAt = FfiConverterOptionalLong.read(buf),
          deleted = FfiConverterBoolean.read(buf),
      )
    }

    /**
     * The total is the sum of each field's encoded size, so it grows with the lengths of id, url
     * and preview.
     */
    override fun allocationSize(value: PrivateNoteInfo): ULong {
        return (
            FfiConverterString.allocationSize(value.id) +
            FfiConverterString.allocationSize(value.url) +
            FfiConverterString.allocationSize(value.preview) +
            FfiConverterLong.allocationSize(value.createdAt) +
            FfiConverterLong.allocationSize(value.expiresAt) +
            FfiConverterBoolean.allocationSize(value.hasPassword) +
            FfiConverterBoolean.allocationSize(value.notifyOnRead) +
            FfiConverterOptionalLong.allocationSize(value.readAt) +
            FfiConverterBoolean.allocationSize(value.deleted)
        )
    }

    /**
     * The write order mirrors read exactly, ending with readAt and then deleted.
     */
    override fun write(value: PrivateNoteInfo, buf: ByteBuffer) {
            FfiConverterString.write(value.id, buf)
            FfiConverterString.write(value.url, buf)
            FfiConverterString.write(value.preview, buf)
            FfiConverterLong.write(value.createdAt, buf)
            FfiConverterLong.write(value.expiresAt, buf)
            FfiConverterBoolean.write(value.hasPassword, buf)
            FfiConverterBoolean.write(value.notifyOnRead, buf)
            FfiConverterOptionalLong.write(value.readAt, buf)
            FfiConverterBoolean.write(value.deleted, buf)
    }
}
