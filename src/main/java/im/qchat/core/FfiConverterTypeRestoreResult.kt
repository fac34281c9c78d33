/*
 * Encodes and decodes a RestoreResult as eight consecutive fields in a byte buffer, each handled
 * by its type's converter. read builds the object positionally, allocationSize sums the per-field
 * sizes so a buffer can be sized before write, and write emits the fields in the identical order.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterTypeRestoreResult: FfiConverterRustBuffer<RestoreResult> {
    override fun read(buf: ByteBuffer): RestoreResult {
        // Arguments are positional, so the sequence of reads must follow the RestoreResult
        // constructor's parameter order; damagedParts is the only UInt, sitting sixth among the
        // ULong fields.
        return RestoreResult(
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterMapStringString.read(buf),
        )
    }

    override fun allocationSize(value: RestoreResult) = (
            FfiConverterULong.allocationSize(value.createdAt)
            + FfiConverterULong.allocationSize(value.messages)
            + FfiConverterULong.allocationSize(value.contacts)
            + FfiConverterULong.allocationSize(value.groups)
            + FfiConverterULong.allocationSize(value.calls)
            + FfiConverterUInt.allocationSize(value.damagedParts)
            + FfiConverterULong.allocationSize(value.mediaPending)
            + FfiConverterMapStringString.allocationSize(value.localSettings)
    )

    override fun write(value: RestoreResult, buf: ByteBuffer) {
        FfiConverterULong.write(value.createdAt, buf)
        FfiConverterULong.write(value.messages, buf)
        FfiConverterULong.write(value.contacts, buf)
        FfiConverterULong.write(value.groups, buf)
        FfiConverterULong.write(value.calls, buf)
        FfiConverterUInt.write(value.damagedParts, buf)
        FfiConverterULong.write(value.mediaPending, buf)
        FfiConverterMapStringString.write(value.localSettings, buf)
    }
}
