/*
 * Serializes a ClientConfig into a byte buffer and back as ten fields: strings, byte arrays and
 * one optional string, origin. read, allocationSize and write each walk the same fields in the
 * same order. That shared order is the only thing that lets read pick up each value where write
 * put it.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterTypeClientConfig: FfiConverterRustBuffer<ClientConfig> {
    override fun read(buf: ByteBuffer): ClientConfig {
        // Positional: several reads here share a converter, so swapping two String reads such as
        // filesDir and serverUrl would still run but would put each value in the other's field.
        return ClientConfig(
            FfiConverterString.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    /**
     * Each field adds the size its own converter reports; origin's share depends on whether it is
     * null.
     */
    override fun allocationSize(value: ClientConfig) = (
            FfiConverterString.allocationSize(value.`dbPath`) +
            FfiConverterByteArray.allocationSize(value.`dbKey`) +
            FfiConverterString.allocationSize(value.`filesDir`) +
            FfiConverterString.allocationSize(value.`serverUrl`) +
            FfiConverterOptionalString.allocationSize(value.`origin`) +
            FfiConverterByteArray.allocationSize(value.`trustRoot`) +
            FfiConverterByteArray.allocationSize(value.`licenceKey`) +
            FfiConverterString.allocationSize(value.`ktKey`) +
            FfiConverterString.allocationSize(value.`ktVrfKey`) +
            FfiConverterString.allocationSize(value.`ktAuditors`)
    )

    override fun write(value: ClientConfig, buf: ByteBuffer) {
        FfiConverterString.write(value.`dbPath`, buf)
        FfiConverterByteArray.write(value.`dbKey`, buf)
        FfiConverterString.write(value.`filesDir`, buf)
        FfiConverterString.write(value.`serverUrl`, buf)
        FfiConverterOptionalString.write(value.`origin`, buf)
        FfiConverterByteArray.write(value.`trustRoot`, buf)
        FfiConverterByteArray.write(value.`licenceKey`, buf)
        FfiConverterString.write(value.`ktKey`, buf)
        FfiConverterString.write(value.`ktVrfKey`, buf)
        FfiConverterString.write(value.`ktAuditors`, buf)
    }
}
