/*
 * Serialises MediaRestoreResult as its three ULong counts written back to back, in the order
 * restored, failed, pending, with no tag or length before them.
 */
package im.qchat.core

import java.nio.ByteBuffer

/**
 * FFI marshalling for the [MediaRestoreResult] record ([im.qchat.core.MediaRestoreResult]).
 */
public object FfiConverterTypeMediaRestoreResult : FfiConverterRustBuffer<MediaRestoreResult> {
    /**
     * Arguments go to the constructor by position, so reading in any order other than the one
     * write uses would silently swap the counts.
     */
    override fun read(buf: ByteBuffer): MediaRestoreResult =
        MediaRestoreResult(
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
        )

    override fun allocationSize(`value`: MediaRestoreResult) =
        FfiConverterULong.allocationSize(`value`.`restored`) +
        FfiConverterULong.allocationSize(`value`.`failed`) +
        FfiConverterULong.allocationSize(`value`.`pending`)

    override fun write(`value`: MediaRestoreResult, buf: ByteBuffer) {
        FfiConverterULong.write(`value`.`restored`, buf)
        FfiConverterULong.write(`value`.`failed`, buf)
        FfiConverterULong.write(`value`.`pending`, buf)
    }
}
