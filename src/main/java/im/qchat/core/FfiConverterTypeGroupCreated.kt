/*
 * Encodes GroupCreated as its GroupInfo followed directly by the sequence of NotAddedMember
 * entries. read, allocationSize and write all use this group-then-notAdded order, and the decoder
 * depends on it because no field boundaries are stored.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterTypeGroupCreated: FfiConverterRustBuffer<GroupCreated> {
    override fun read(buf: ByteBuffer): GroupCreated {
        return GroupCreated(
            FfiConverterTypeGroupInfo.read(buf),
            FfiConverterSequenceTypeNotAddedMember.read(buf),
        )
    }

    override fun allocationSize(value: GroupCreated): ULong {
        return (
            FfiConverterTypeGroupInfo.allocationSize(value.`group`) +
            FfiConverterSequenceTypeNotAddedMember.allocationSize(value.`notAdded`)
        )
    }

    override fun write(value: GroupCreated, buf: ByteBuffer) {
        FfiConverterTypeGroupInfo.write(value.`group`, buf)
        FfiConverterSequenceTypeNotAddedMember.write(value.`notAdded`, buf)
    }
}
