/*
 * Serializes lists of MemberProfile values for the buffer as a 4-byte element count followed by
 * each element. Each element is read and written through FfiConverterTypeMemberProfile, in list
 * order.
 */
package im.qchat.core

import java.nio.ByteBuffer
import kotlin.ULong

public object FfiConverterSequenceTypeMemberProfile: FfiConverterRustBuffer<List<MemberProfile>> {
    override fun read(buf: ByteBuffer): List<MemberProfile> {
        // A negative count makes the List construction throw IllegalArgumentException before any
        // element is read.
        val len = buf.getInt()
        return List<MemberProfile>(len) {
            FfiConverterTypeMemberProfile.read(buf)
        }
    }

    override fun allocationSize(value: List<MemberProfile>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeMemberProfile.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<MemberProfile>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeMemberProfile.write(it, buf)
        }
    }
}
