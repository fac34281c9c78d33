/*
 * Moves a record of four unsigned-long counters across a byte buffer, delegating each counter to
 * the unsigned-long converter; read, write and allocationSize must keep the same field order.
 */
package im.qchat.core

import java.nio.ByteBuffer

object FfiConverterTypeFrameCryptoStats: FfiConverterRustBuffer<FrameCryptoStats> {
  override fun read(buf: ByteBuffer): FrameCryptoStats {
    // Arguments are positional, so these reads fill encrypted, decrypted, failed and noKey in the
    // order write emits them.
    return FrameCryptoStats(
      FfiConverterULong.read(buf),
      FfiConverterULong.read(buf),
      FfiConverterULong.read(buf),
      FfiConverterULong.read(buf),
    )
  }

  override fun allocationSize(value: FrameCryptoStats) = (
      FfiConverterULong.allocationSize(value.encrypted) +
      FfiConverterULong.allocationSize(value.decrypted) +
      FfiConverterULong.allocationSize(value.failed) +
      FfiConverterULong.allocationSize(value.noKey)
  )

  override fun write(value: FrameCryptoStats, buf: ByteBuffer) {
    FfiConverterULong.write(value.encrypted, buf)
    FfiConverterULong.write(value.decrypted, buf)
    FfiConverterULong.write(value.failed, buf)
    FfiConverterULong.write(value.noKey, buf)
  }
}
