/*
 * Converts a GroupInviteLink to and from a byte buffer as two strings, url then webUrl. Read,
 * write and allocationSize must all keep that same field order.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterTypeGroupInviteLink : FfiConverterRustBuffer<GroupInviteLink> {
    override fun read(buf: ByteBuffer): GroupInviteLink {
        return GroupInviteLink(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    /**
     * Sums the encoded size of each string field, in the order that write emits them.
     */
    override fun allocationSize(value: GroupInviteLink) = (
            FfiConverterString.allocationSize(value.`url`) +
            FfiConverterString.allocationSize(value.`webUrl`)
    )

    override fun write(value: GroupInviteLink, buf: ByteBuffer) {
        FfiConverterString.write(value.`url`, buf)
        FfiConverterString.write(value.`webUrl`, buf)
    }
}
