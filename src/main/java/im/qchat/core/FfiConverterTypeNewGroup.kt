/*
 * Encodes a NewGroup as title, description, optional avatarPath, settings through
 * FfiConverterTypeGroupSettings, and the members list as a sequence of byte arrays.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterTypeNewGroup: FfiConverterRustBuffer<NewGroup> {
    override fun read(buf: ByteBuffer): NewGroup {
        // title and description are plain strings read back to back, so their order must match
        // write exactly.
        return NewGroup(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterTypeGroupSettings.read(buf),
            FfiConverterSequenceByteArray.read(buf),
        )
    }

    /**
     * The members share grows with the number and length of the byte arrays in the list.
     */
    override fun allocationSize(value: NewGroup) = (
            FfiConverterString.allocationSize(value.`title`) +
            FfiConverterString.allocationSize(value.`description`) +
            FfiConverterOptionalString.allocationSize(value.`avatarPath`) +
            FfiConverterTypeGroupSettings.allocationSize(value.`settings`) +
            FfiConverterSequenceByteArray.allocationSize(value.`members`)
    )

    override fun write(value: NewGroup, buf: ByteBuffer) {
        FfiConverterString.write(value.`title`, buf)
        FfiConverterString.write(value.`description`, buf)
        FfiConverterOptionalString.write(value.`avatarPath`, buf)
        FfiConverterTypeGroupSettings.write(value.`settings`, buf)
        FfiConverterSequenceByteArray.write(value.`members`, buf)
    }
}
