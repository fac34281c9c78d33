/*
 * Encodes BackupSettings as a boolean, a string-to-string map and a string, in that order, and
 * decodes them back into the constructor by position.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterTypeBackupSettings: FfiConverterRustBuffer<BackupSettings> {
    override fun read(buf: ByteBuffer): BackupSettings {
        return BackupSettings(
            FfiConverterBoolean.read(buf),
            FfiConverterMapStringString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: BackupSettings) = (
            FfiConverterBoolean.allocationSize(value.includeMedia) +
            FfiConverterMapStringString.allocationSize(value.localSettings) +
            FfiConverterString.allocationSize(value.appVersion)
    )

    /**
     * The field order here must mirror read and allocationSize; swapping two lines would make read
     * misparse every byte after them.
     */
    override fun write(value: BackupSettings, buf: ByteBuffer) {
        FfiConverterBoolean.write(value.includeMedia, buf)
        FfiConverterMapStringString.write(value.localSettings, buf)
        FfiConverterString.write(value.appVersion, buf)
    }
}
