/*
 * Serializes a KtStatus snapshot as eight scalar fields followed by its list of KtProblem entries.
 * read passes the values to the KtStatus constructor by position, so the buffer order must equal
 * both write's order and the constructor's parameter order. The problems list comes last and goes
 * through the sequence converter, which handles each element as a KtProblem.
 */
package im.qchat.core

import java.nio.ByteBuffer

internal object FfiConverterTypeKtStatus : FfiConverterRustBuffer<KtStatus> {
    /**
     * Five booleans and three unsigned longs are interleaved here. Swapping two neighbouring reads
     * of the same type would still compile, yet it would silently exchange fields such as
     * configured and serverEnabled, or epoch and headPublished.
     */
    override fun read(buf: ByteBuffer) = KtStatus(
        FfiConverterBoolean.read(buf),
        FfiConverterBoolean.read(buf),
        FfiConverterBoolean.read(buf),
        FfiConverterULong.read(buf),
        FfiConverterULong.read(buf),
        FfiConverterBoolean.read(buf),
        FfiConverterULong.read(buf),
        FfiConverterBoolean.read(buf),
        FfiConverterSequenceTypeKtProblem.read(buf),
    )

    /**
     * The problems term is the only one whose size depends on the data. The other eight terms
     * depend only on the field types.
     */
    override fun allocationSize(value: KtStatus) = (
            FfiConverterBoolean.allocationSize(value.`configured`) +
            FfiConverterBoolean.allocationSize(value.`serverEnabled`) +
            FfiConverterBoolean.allocationSize(value.`enforce`) +
            FfiConverterULong.allocationSize(value.`epoch`) +
            FfiConverterULong.allocationSize(value.`headPublished`) +
            FfiConverterBoolean.allocationSize(value.`stale`) +
            FfiConverterULong.allocationSize(value.`lastSelfCheck`) +
            FfiConverterBoolean.allocationSize(value.`monitorsAccount`) +
            FfiConverterSequenceTypeKtProblem.allocationSize(value.`problems`)
    )

    override fun write(value: KtStatus, buf: ByteBuffer) {
        FfiConverterBoolean.write(value.`configured`, buf)
        FfiConverterBoolean.write(value.`serverEnabled`, buf)
        FfiConverterBoolean.write(value.`enforce`, buf)
        FfiConverterULong.write(value.`epoch`, buf)
        FfiConverterULong.write(value.`headPublished`, buf)
        FfiConverterBoolean.write(value.`stale`, buf)
        FfiConverterULong.write(value.`lastSelfCheck`, buf)
        FfiConverterBoolean.write(value.`monitorsAccount`, buf)
        FfiConverterSequenceTypeKtProblem.write(value.`problems`, buf)
    }
}
