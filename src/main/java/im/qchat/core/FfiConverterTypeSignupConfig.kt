/*
 * Converts a SignupConfig, whose only field is the mode string, to and from a byte buffer by
 * delegating read, size and write to the string converter.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterTypeSignupConfig: FfiConverterRustBuffer<SignupConfig> {
    override fun read(buf: ByteBuffer): SignupConfig {
        return SignupConfig(
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: SignupConfig) = (
            FfiConverterString.allocationSize(value.mode)
    )

    override fun write(value: SignupConfig, buf: ByteBuffer) {
        FfiConverterString.write(value.mode, buf)
    }
}
