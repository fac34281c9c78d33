/*
 * Maps the three-case BackupUnlock type to and from a ByteBuffer: a four-byte tag, 1 for Stored, 2
 * for RecoveryWords and 3 for BackupCode, followed by the case's single string if it has one.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterTypeBackupUnlock : FfiConverterRustBuffer<BackupUnlock> {
    override fun read(buf: ByteBuffer): BackupUnlock {
        return when(buf.getInt()) {
            1 -> BackupUnlock.Stored
            2 -> BackupUnlock.RecoveryWords(
                FfiConverterString.read(buf),
            )
            // BackupCode keeps its text in a field also named words, so its payload is laid out
            // exactly like RecoveryWords and only the tag tells the two apart.
            3 -> BackupUnlock.BackupCode(
                FfiConverterString.read(buf),
            )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * Stored encodes as the tag alone, which is four bytes.
     */
    override fun allocationSize(value: BackupUnlock) = 4UL + when(value) {
        is BackupUnlock.Stored -> 0UL
        is BackupUnlock.RecoveryWords -> (
            FfiConverterString.allocationSize(value.words)
        )
        is BackupUnlock.BackupCode -> (
            FfiConverterString.allocationSize(value.words)
        )
    }

    override fun write(value: BackupUnlock, buf: ByteBuffer) {
        when(value) {
            is BackupUnlock.Stored -> {
                buf.putInt(1)
                Unit
            }
            is BackupUnlock.RecoveryWords -> {
                buf.putInt(2)
                FfiConverterString.write(value.words, buf)
                Unit
            }
            is BackupUnlock.BackupCode -> {
                buf.putInt(3)
                FfiConverterString.write(value.words, buf)
                Unit
            }
        }.let { /* makes the when an expression, so it must be exhaustive */ }
    }
}
