/*
 * Stores a BackupError as a 4-byte Int holding its ordinal plus 1, and read subtracts 1 to index
 * values().
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterTypeBackupError: FfiConverterRustBuffer<BackupError> {
    override fun read(buf: ByteBuffer) = try {
        // Out-of-range input such as 0 throws a RuntimeException.
        BackupError.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: BackupError) = 4UL

    override fun write(value: BackupError, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
