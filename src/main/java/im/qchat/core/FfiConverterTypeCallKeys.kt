/*
 * Serializes CallKeys as the call ID bytes, an unsigned epoch, one sender key and a sequence of
 * receive keys, keeping that field order the same across read, allocationSize and write.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterTypeCallKeys: FfiConverterRustBuffer<CallKeys> {
    override fun read(buf: ByteBuffer): CallKeys {
        return CallKeys(
            FfiConverterByteArray.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterTypeSenderKey.read(buf),
            FfiConverterSequenceTypeReceiveKey.read(buf),
        )
    }

    override fun allocationSize(value: CallKeys) = (
            FfiConverterByteArray.allocationSize(value.callId) +
            FfiConverterULong.allocationSize(value.epoch) +
            FfiConverterTypeSenderKey.allocationSize(value.send) +
            FfiConverterSequenceTypeReceiveKey.allocationSize(value.receive)
    )

    /**
     * write must follow read's order exactly, because read hands the values by position to the
     * CallKeys constructor.
     */
    override fun write(value: CallKeys, buf: ByteBuffer) {
        FfiConverterByteArray.write(value.callId, buf)
        FfiConverterULong.write(value.epoch, buf)
        FfiConverterTypeSenderKey.write(value.send, buf)
        FfiConverterSequenceTypeReceiveKey.write(value.receive, buf)
    }
}
