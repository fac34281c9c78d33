package im.qchat.core

import java.nio.ByteBuffer

/**
 * Passes a Kotlin BackupListener to native code as a handle into handleMap. The native side calls it
 * back through the vtable registered by uniffiCallbackInterfaceBackupListener and frees the handle when
 * it drops it.
 */
public object FfiConverterTypeBackupListener: FfiConverter<BackupListener, Long> {
    internal val handleMap = UniffiHandleMap<BackupListener>()

    override fun lower(value: BackupListener): Long {
        return handleMap.insert(value)
    }

    override fun lift(value: Long): BackupListener {
        return handleMap.get(value)
    }

    override fun read(buf: ByteBuffer): BackupListener {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: BackupListener) = 8UL

    override fun write(value: BackupListener, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
