/*
 * Serializes a License as eight fields: the tier and status strings, an optional validUntil, two
 * ints for maxDevices and maxFileMb, an optional graceEnds, the LicenceState enum and an optional
 * daysLeft. The state field goes through FfiConverterTypeLicenceState, so its one-based four-byte
 * encoding is part of this layout. read feeds the constructor by position, so its order must match
 * write, allocationSize and the constructor's parameters.
 */
package im.qchat.core

import java.nio.ByteBuffer

internal object FfiConverterTypeLicense : FfiConverterRustBuffer<License> {
    override fun read(buf: ByteBuffer) = License(
        FfiConverterString.read(buf),
        FfiConverterString.read(buf),
        FfiConverterOptionalString.read(buf),
        FfiConverterInt.read(buf),
        FfiConverterInt.read(buf),
        FfiConverterOptionalString.read(buf),
        FfiConverterTypeLicenceState.read(buf),
        FfiConverterOptionalLong.read(buf),
    )

    /**
     * The two strings and the three optional fields vary in size. The state term always counts
     * four bytes.
     */
    override fun allocationSize(value: License) = (
            FfiConverterString.allocationSize(value.`tier`) +
            FfiConverterString.allocationSize(value.`status`) +
            FfiConverterOptionalString.allocationSize(value.`validUntil`) +
            FfiConverterInt.allocationSize(value.`maxDevices`) +
            FfiConverterInt.allocationSize(value.`maxFileMb`) +
            FfiConverterOptionalString.allocationSize(value.`graceEnds`) +
            FfiConverterTypeLicenceState.allocationSize(value.`state`) +
            FfiConverterOptionalLong.allocationSize(value.`daysLeft`)
    )

    override fun write(value: License, buf: ByteBuffer) {
        FfiConverterString.write(value.`tier`, buf)
        FfiConverterString.write(value.`status`, buf)
        FfiConverterOptionalString.write(value.`validUntil`, buf)
        FfiConverterInt.write(value.`maxDevices`, buf)
        FfiConverterInt.write(value.`maxFileMb`, buf)
        FfiConverterOptionalString.write(value.`graceEnds`, buf)
        FfiConverterTypeLicenceState.write(value.`state`, buf)
        FfiConverterOptionalLong.write(value.`daysLeft`, buf)
    }
}
