/*
 * Serializes BackupStatus as two booleans followed by a sequence of LastBackup entries, keeping
 * one field order across read, allocationSize and write.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterTypeBackupStatus: FfiConverterRustBuffer<BackupStatus> {
    override fun read(buf: ByteBuffer): BackupStatus {
        return BackupStatus(
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterSequenceTypeLastBackup.read(buf),
        )
    }

    /**
     * The size of the last list comes from the sequence converter, so it grows with the number of
     * entries instead of being fixed.
     */
    override fun allocationSize(value: BackupStatus) = (
            FfiConverterBoolean.allocationSize(value.hasKey) +
            FfiConverterBoolean.allocationSize(value.separateCode) +
            FfiConverterSequenceTypeLastBackup.allocationSize(value.last)
    )

    override fun write(value: BackupStatus, buf: ByteBuffer) {
        FfiConverterBoolean.write(value.hasKey, buf)
        FfiConverterBoolean.write(value.separateCode, buf)
        FfiConverterSequenceTypeLastBackup.write(value.last, buf)
    }
}
