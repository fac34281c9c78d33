/*
 * Encodes a Reaction as its emoji string, a UInt count and a Boolean mine flag, in the same order
 * for reading, sizing and writing.
 */
package im.qchat.core

import java.nio.ByteBuffer

/** @suppress */
public object FfiConverterTypeReaction: FfiConverterRustBuffer<Reaction> {
  override fun read(buf: ByteBuffer): Reaction {
      return Reaction(
          emoji = FfiConverterString.read(buf),
          count = FfiConverterUInt.read(buf),
          mine = FfiConverterBoolean.read(buf),
      )
    }

    /**
     * The total adds the sizes of the three fields, so a longer emoji string gives a larger
     * result.
     */
    override fun allocationSize(value: Reaction): ULong {
        return (
            FfiConverterString.allocationSize(value.emoji) +
            FfiConverterUInt.allocationSize(value.count) +
            FfiConverterBoolean.allocationSize(value.mine)
        )
    }

    override fun write(value: Reaction, buf: ByteBuffer) {
            FfiConverterString.write(value.emoji, buf)
            FfiConverterUInt.write(value.count, buf)
            FfiConverterBoolean.write(value.mine, buf)
    }
}
