/*
 * Stores a BackupPhase as a 4-byte Int of its ordinal plus 1, which read turns back into an index
 * by subtracting 1.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterTypeBackupPhase: FfiConverterRustBuffer<BackupPhase> {
    override fun read(buf: ByteBuffer) = try {
        // A stored 0 gives index -1 and fails.
        BackupPhase.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: BackupPhase) = 4UL

    override fun write(value: BackupPhase, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
