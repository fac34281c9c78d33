/*
 * Serializes GroupSettings as three GroupAccess values followed by an unsigned int, in the order
 * editInfo, addMembers, send, expireTimer, and read, write and allocationSize all walk the fields
 * in that order.
 */
package im.qchat.core

import java.nio.ByteBuffer

public object FfiConverterTypeGroupSettings : FfiConverterRustBuffer<GroupSettings> {
    override fun read(buf: ByteBuffer): GroupSettings {
        // The arguments are positional and all three GroupAccess reads look alike, so they bind by
        // order alone; reordering write would silently swap permissions.
        return GroupSettings(
            FfiConverterTypeGroupAccess.read(buf),
            FfiConverterTypeGroupAccess.read(buf),
            FfiConverterTypeGroupAccess.read(buf),
            FfiConverterUInt.read(buf),
        )
    }

    override fun allocationSize(value: GroupSettings): ULong {
        return FfiConverterTypeGroupAccess.allocationSize(value.`editInfo`) +
            FfiConverterTypeGroupAccess.allocationSize(value.`addMembers`) +
            FfiConverterTypeGroupAccess.allocationSize(value.`send`) +
            FfiConverterUInt.allocationSize(value.`expireTimer`)
    }

    override fun write(value: GroupSettings, buf: ByteBuffer) {
        FfiConverterTypeGroupAccess.write(value.`editInfo`, buf)
        FfiConverterTypeGroupAccess.write(value.`addMembers`, buf)
        FfiConverterTypeGroupAccess.write(value.`send`, buf)
        FfiConverterUInt.write(value.`expireTimer`, buf)
    }
}
