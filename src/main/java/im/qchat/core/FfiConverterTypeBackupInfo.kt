/*
 * Serializes BackupInfo as createdAt, appVersion, records, mediaFiles and mediaBytes in that
 * order, with read, allocationSize and write walking the same sequence.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterTypeBackupInfo: FfiConverterRustBuffer<BackupInfo> {
    override fun read(buf: ByteBuffer): BackupInfo {
        // Four fields share the ULong type, so a swapped order would still decode without error
        // but fill the wrong fields.
        return BackupInfo(
            FfiConverterULong.read(buf),
            FfiConverterString.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
        )
    }

    override fun allocationSize(value: BackupInfo) = (
            FfiConverterULong.allocationSize(value.`createdAt`) +
            FfiConverterString.allocationSize(value.`appVersion`) +
            FfiConverterULong.allocationSize(value.`records`) +
            FfiConverterULong.allocationSize(value.`mediaFiles`) +
            FfiConverterULong.allocationSize(value.`mediaBytes`)
    )

    override fun write(value: BackupInfo, buf: ByteBuffer) {
        FfiConverterULong.write(value.`createdAt`, buf)
        // appVersion is the only variable-length field, so it alone changes the total size.
        FfiConverterString.write(value.`appVersion`, buf)
        FfiConverterULong.write(value.`records`, buf)
        FfiConverterULong.write(value.`mediaFiles`, buf)
        FfiConverterULong.write(value.`mediaBytes`, buf)
    }
}
