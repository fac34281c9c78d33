/*
 * Converts a Quote to and from a byte buffer field by field, in the order author, sentAt, text,
 * targetId. read, allocationSize and write must keep that order.
 */
package im.qchat.core

import java.nio.ByteBuffer

/** @suppress */
public object FfiConverterTypeQuote: FfiConverterRustBuffer<Quote> {
  override fun read(buf: ByteBuffer): Quote {
      // author is read as a byte array and sentAt as an unsigned Long, while targetId goes through
      // the optional Long converter.
      return Quote(
          author = FfiConverterByteArray.read(buf),
          sentAt = FfiConverterULong.read(buf),
          text = FfiConverterString.read(buf),
          targetId = FfiConverterOptionalLong.read(buf),
      )
    }

    override fun allocationSize(value: Quote): ULong {
        return (
            FfiConverterByteArray.allocationSize(value.author) +
            FfiConverterULong.allocationSize(value.sentAt) +
            FfiConverterString.allocationSize(value.text) +
            FfiConverterOptionalLong.allocationSize(value.targetId)
        )
    }

    /**
     * The write sequence must stay aligned with read, or targetId would be decoded from text's
     * bytes.
     */
    override fun write(value: Quote, buf: ByteBuffer) {
            FfiConverterByteArray.write(value.author, buf)
            FfiConverterULong.write(value.sentAt, buf)
            FfiConverterString.write(value.text, buf)
            FfiConverterOptionalLong.write(value.targetId, buf)
    }
}
