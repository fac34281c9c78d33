/*
 * Converts a KtProblem to and from a byte buffer as seven consecutive fields: id, kind,
 * ownAccount, peer, epoch, detail and foundAt. read passes the decoded values to the constructor
 * by position, so the buffer order must match both the constructor's parameter order and the order
 * write uses. allocationSize adds up each field's size so the buffer can be sized before write
 * runs.
 */
package im.qchat.core

import java.nio.ByteBuffer

internal object FfiConverterTypeKtProblem : FfiConverterRustBuffer<KtProblem> {
    override fun read(buf: ByteBuffer) = KtProblem(
        FfiConverterLong.read(buf),
        FfiConverterString.read(buf),
        FfiConverterBoolean.read(buf),
        FfiConverterOptionalByteArray.read(buf),
        FfiConverterULong.read(buf),
        FfiConverterString.read(buf),
        FfiConverterULong.read(buf),
    )

    /**
     * The sum must cover exactly what write emits, because the two strings and the optional peer
     * vary in length from record to record.
     */
    override fun allocationSize(value: KtProblem) = (
            FfiConverterLong.allocationSize(value.`id`) +
            FfiConverterString.allocationSize(value.`kind`) +
            FfiConverterBoolean.allocationSize(value.`ownAccount`) +
            FfiConverterOptionalByteArray.allocationSize(value.`peer`) +
            FfiConverterULong.allocationSize(value.`epoch`) +
            FfiConverterString.allocationSize(value.`detail`) +
            FfiConverterULong.allocationSize(value.`foundAt`)
    )

    override fun write(value: KtProblem, buf: ByteBuffer) {
        FfiConverterLong.write(value.`id`, buf)
        FfiConverterString.write(value.`kind`, buf)
        FfiConverterBoolean.write(value.`ownAccount`, buf)
        // peer may be null, so its size and bytes come from the optional converter rather than the
        // plain byte-array one.
        FfiConverterOptionalByteArray.write(value.`peer`, buf)
        FfiConverterULong.write(value.`epoch`, buf)
        FfiConverterString.write(value.`detail`, buf)
        FfiConverterULong.write(value.`foundAt`, buf)
    }
}
