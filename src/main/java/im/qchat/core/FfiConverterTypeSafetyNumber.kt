/*
 * Converts a SafetyNumber to and from a byte buffer as a string sequence (groups) followed by a
 * byte array (qr), each through its own converter.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterTypeSafetyNumber: FfiConverterRustBuffer<SafetyNumber> {
    /**
     * read consumes groups first, matching the order write uses.
     */
    override fun read(buf: ByteBuffer): SafetyNumber {
        return SafetyNumber(
            FfiConverterSequenceString.read(buf),
            FfiConverterByteArray.read(buf),
        )
    }

    override fun allocationSize(value: SafetyNumber) = (
            FfiConverterSequenceString.allocationSize(value.groups)
            + FfiConverterByteArray.allocationSize(value.qr)
    )

    override fun write(value: SafetyNumber, buf: ByteBuffer) {
        FfiConverterSequenceString.write(value.groups, buf)
        FfiConverterByteArray.write(value.qr, buf)
    }
}
