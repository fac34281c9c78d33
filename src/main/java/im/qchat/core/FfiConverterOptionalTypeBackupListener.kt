/*
 * Encodes a nullable BackupListener as a flag byte, 0 for null and 1 for present, then the
 * listener's 8-byte handle.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeBackupListener: FfiConverterRustBuffer<BackupListener?> {
    override fun read(buf: ByteBuffer): BackupListener? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeBackupListener.read(buf)
    }

    override fun allocationSize(value: BackupListener?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeBackupListener.allocationSize(value)
        }
    }

    override fun write(value: BackupListener?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            // Writing a present listener lowers it, which inserts it into the handle map; the
            // whole entry then takes 9 bytes.
            buf.put(1)
            FfiConverterTypeBackupListener.write(value, buf)
        }
    }
}
