/*
 * Encodes a DecryptResult as a 4-byte tag, 1 for Ok and 2 for Dropped, then either a
 * DecryptedFrame or a FrameDrop through that type's own converter.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterTypeDecryptResult: FfiConverterRustBuffer<DecryptResult> {
    override fun read(buf: ByteBuffer): DecryptResult {
        // Tags other than 1 or 2 throw, leaving the payload unread.
        return when(buf.getInt()) {
            1 -> DecryptResult.Ok(
                FfiConverterTypeDecryptedFrame.read(buf),
            )
            2 -> DecryptResult.Dropped(
                FfiConverterTypeFrameDrop.read(buf),
            )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * An Ok result takes 4 bytes for the tag plus FfiConverterTypeDecryptedFrame's size, which is
     * the frame's data size plus its leaf UInt.
     */
    override fun allocationSize(value: DecryptResult) = when(value) {
        is DecryptResult.Ok -> (
            4UL
            + FfiConverterTypeDecryptedFrame.allocationSize(value.`frame`)
        )
        is DecryptResult.Dropped -> (
            4UL
            + FfiConverterTypeFrameDrop.allocationSize(value.`why`)
        )
    }

    override fun write(value: DecryptResult, buf: ByteBuffer) {
        when(value) {
            is DecryptResult.Ok -> {
                buf.putInt(1)
                FfiConverterTypeDecryptedFrame.write(value.`frame`, buf)
                Unit
            }
            is DecryptResult.Dropped -> {
                buf.putInt(2)
                FfiConverterTypeFrameDrop.write(value.`why`, buf)
                Unit
            }
        }
    }
}
