/*
 * Turns a BackupResult into a flat run of seven unsigned longs in a ByteBuffer and back. read,
 * allocationSize and write all walk the fields in one fixed order, createdAt through storedBytes.
 * Because read passes the decoded values to the constructor by position, that order must also
 * match the constructor's parameter order.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterTypeBackupResult: FfiConverterRustBuffer<BackupResult> {
    override fun read(buf: ByteBuffer): BackupResult {
        return BackupResult(
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
        )
    }

    /**
     * The buffer size is the sum of each field's encoded size, so a caller can size the buffer
     * before write fills it.
     */
    override fun allocationSize(value: BackupResult) = (
            FfiConverterULong.allocationSize(value.createdAt) +
            FfiConverterULong.allocationSize(value.messages) +
            FfiConverterULong.allocationSize(value.mediaFiles) +
            FfiConverterULong.allocationSize(value.mediaBytes) +
            FfiConverterULong.allocationSize(value.uploadedBytes) +
            FfiConverterULong.allocationSize(value.reusedMedia) +
            FfiConverterULong.allocationSize(value.storedBytes)
    )

    override fun write(value: BackupResult, buf: ByteBuffer) {
        FfiConverterULong.write(value.createdAt, buf)
        FfiConverterULong.write(value.messages, buf)
        FfiConverterULong.write(value.mediaFiles, buf)
        FfiConverterULong.write(value.mediaBytes, buf)
        FfiConverterULong.write(value.uploadedBytes, buf)
        FfiConverterULong.write(value.reusedMedia, buf)
        FfiConverterULong.write(value.storedBytes, buf)
    }
}
