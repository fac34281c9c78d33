/*
 * Converts the four-case BackupTarget type to and from a ByteBuffer as a four-byte tag followed by
 * that case's own fields. The tag values 1 to 4 that write puts are the same ones read switches
 * on, so both mappings must change together.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterTypeBackupTarget : FfiConverterRustBuffer<BackupTarget> {
    override fun read(buf: ByteBuffer): BackupTarget {
        // Any tag outside 1 to 4 means the bytes are not a BackupTarget, and decoding stops with a
        // RuntimeException instead of guessing a case.
        return when(buf.getInt()) {
            1 -> BackupTarget.Server
            2 -> BackupTarget.Folder(
                FfiConverterString.read(buf),
            )
            3 -> BackupTarget.File(
                FfiConverterString.read(buf),
                FfiConverterString.read(buf),
            )
            4 -> BackupTarget.FileDescriptor(
                FfiConverterInt.read(buf),
                FfiConverterString.read(buf),
            )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * The leading 4 covers the tag written by putInt. Server adds nothing, so a Server target
     * takes exactly four bytes, while Folder adds the encoded size of its path.
     */
    override fun allocationSize(value: BackupTarget) = 4UL + when(value) {
        is BackupTarget.Server -> 0UL
        is BackupTarget.Folder -> (
            FfiConverterString.allocationSize(value.path)
        )
        is BackupTarget.File -> (
            FfiConverterString.allocationSize(value.path) +
            FfiConverterString.allocationSize(value.staging)
        )
        is BackupTarget.FileDescriptor -> (
            FfiConverterInt.allocationSize(value.fd) +
            FfiConverterString.allocationSize(value.staging)
        )
    }

    override fun write(value: BackupTarget, buf: ByteBuffer) {
        when(value) {
            is BackupTarget.Server -> {
                buf.putInt(1)
                Unit
            }
            is BackupTarget.Folder -> {
                buf.putInt(2)
                FfiConverterString.write(value.path, buf)
                Unit
            }
            is BackupTarget.File -> {
                buf.putInt(3)
                FfiConverterString.write(value.path, buf)
                FfiConverterString.write(value.staging, buf)
                Unit
            }
            is BackupTarget.FileDescriptor -> {
                // FileDescriptor writes fd before staging, which matches the order in which read
                // consumes them.
                buf.putInt(4)
                FfiConverterInt.write(value.fd, buf)
                FfiConverterString.write(value.staging, buf)
                Unit
            }
        }.let { /* makes the when an expression, so it must be exhaustive */ }
    }
}
