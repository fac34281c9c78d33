/*
 * Encodes a TierStyle as eight fields that are written and read back in one shared order. The
 * fields are three strings, an optional string, a fifth string, two booleans and a signed int.
 * Each method hands every field to the matching converter, which keeps the buffer position in step
 * between read and write.
 */
package im.qchat.core

import java.nio.ByteBuffer

object FfiConverterTypeTierStyle: FfiConverterRustBuffer<TierStyle> {
    override fun read(buf: ByteBuffer): TierStyle {
        // The fourth value goes through the optional-string converter, so a null color2 survives
        // the round trip, while the other text fields are read as plain strings.
        return TierStyle(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterInt.read(buf),
        )
    }

    override fun allocationSize(value: TierStyle): ULong {
        return (
            FfiConverterString.allocationSize(value.`tier`) +
            FfiConverterString.allocationSize(value.`label`) +
            FfiConverterString.allocationSize(value.`color`) +
            FfiConverterOptionalString.allocationSize(value.`color2`) +
            FfiConverterString.allocationSize(value.`glyph`) +
            FfiConverterBoolean.allocationSize(value.`showLabel`) +
            FfiConverterBoolean.allocationSize(value.`badge`) +
            FfiConverterInt.allocationSize(value.`sort`)
        )
    }

    /**
     * The order of these calls sets the layout that read and allocationSize expect.
     */
    override fun write(value: TierStyle, buf: ByteBuffer) {
        FfiConverterString.write(value.`tier`, buf)
        FfiConverterString.write(value.`label`, buf)
        FfiConverterString.write(value.`color`, buf)
        FfiConverterOptionalString.write(value.`color2`, buf)
        FfiConverterString.write(value.`glyph`, buf)
        FfiConverterBoolean.write(value.`showLabel`, buf)
        FfiConverterBoolean.write(value.`badge`, buf)
        FfiConverterInt.write(value.`sort`, buf)
    }
}
