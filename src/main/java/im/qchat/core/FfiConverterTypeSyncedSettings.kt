/*
 * Converts SyncedSettings to and from a ByteBuffer by handing each of its nine fields, in one
 * fixed order, to a converter for that field's type. read, allocationSize and write all walk the
 * same field sequence. The buffer position moves forward with every nested call, so a change in
 * order or in converter type for one field would shift every field after it.
 */
package im.qchat.core

import java.nio.ByteBuffer

object FfiConverterTypeSyncedSettings: FfiConverterRustBuffer<SyncedSettings> {
    override fun read(buf: ByteBuffer): SyncedSettings {
        // Values are taken by position: the two leading booleans fill the first two constructor
        // parameters, and so on down to the two trailing booleans.
        return SyncedSettings(
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterOptionalBoolean.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterTypeNotificationPreview.read(buf),
            FfiConverterSequenceString.read(buf),
            FfiConverterSequenceString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    /**
     * The total is the sum of each field's encoded size, so it must count the same fields, with
     * the same converters, that write uses.
     */
    override fun allocationSize(value: SyncedSettings): ULong {
        return (
            FfiConverterBoolean.allocationSize(value.`readReceipts`) +
            FfiConverterBoolean.allocationSize(value.`typingIndicators`) +
            FfiConverterOptionalBoolean.allocationSize(value.`linkPreviews`) +
            FfiConverterUInt.allocationSize(value.`defaultExpireTimer`) +
            FfiConverterTypeNotificationPreview.allocationSize(value.`notificationPreview`) +
            FfiConverterSequenceString.allocationSize(value.`stickerPackOrder`) +
            FfiConverterSequenceString.allocationSize(value.`hiddenStickerPacks`) +
            FfiConverterBoolean.allocationSize(value.`callRelayOnly`) +
            FfiConverterBoolean.allocationSize(value.`unlisted`)
        )
    }

    override fun write(value: SyncedSettings, buf: ByteBuffer) {
        FfiConverterBoolean.write(value.`readReceipts`, buf)
        FfiConverterBoolean.write(value.`typingIndicators`, buf)
        FfiConverterOptionalBoolean.write(value.`linkPreviews`, buf)
        FfiConverterUInt.write(value.`defaultExpireTimer`, buf)
        FfiConverterTypeNotificationPreview.write(value.`notificationPreview`, buf)
        FfiConverterSequenceString.write(value.`stickerPackOrder`, buf)
        FfiConverterSequenceString.write(value.`hiddenStickerPacks`, buf)
        FfiConverterBoolean.write(value.`callRelayOnly`, buf)
        FfiConverterBoolean.write(value.`unlisted`, buf)
    }
}
