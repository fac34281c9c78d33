package im.qchat.core

import java.nio.ByteBuffer

/**
 * Four unsigned counters in a fixed order. read, write and allocationSize must list them
 * identically, or every later field in the buffer is misread.
 */
object FfiConverterTypeFrameCryptoStats: FfiConverterRustBuffer<FrameCryptoStats> {
  override fun read(buf: ByteBuffer): FrameCryptoStats {
    return FrameCryptoStats(
      FfiConverterULong.read(buf),
      FfiConverterULong.read(buf),
      FfiConverterULong.read(buf),
      FfiConverterULong.read(buf),
    )
  }

  override fun allocationSize(value: FrameCryptoStats) = (
      FfiConverterULong.allocationSize(value.encryptedS) +
      FfiConverterULong.allocationSize(value.decryptedS) +
      FfiConverterULong.allocationSize(value.failedS) +
      FfiConverterULong.allocationSize(value.noKeyS)
  )

  override fun write(value: FrameCryptoStats, buf: ByteBuffer) {
    FfiConverterULong.write(value.encryptedS, buf)
    FfiConverterULong.write(value.decryptedS, buf)
    FfiConverterULong.write(value.failedS, buf)
    FfiConverterULong.write(value.noKeyS, buf)
  }
}
