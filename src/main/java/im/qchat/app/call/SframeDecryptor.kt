package im.qchat.app.call

import im.qchat.core.GroupCallFrameCrypto
import livekit.org.webrtc.FrameDecryptor

class SframeDecryptor(crypto: GroupCallFrameCrypto) : FrameDecryptor, AutoCloseable {
    /**
     * Created eagerly; the native decryptor lives until close() releases it.
     */
    private val ptr: Long = QFrameCrypto.nativeCreateDecryptor(crypto.nativeHandle().toLong())
    private var closed = false

    override fun getNativeFrameDecryptor(): Long = ptr

    /** Leaf index of the last frame this decryptor handled. Null once closed,
     *  or while the native side reports none (negative value). */
    @Synchronized fun lastLeaf(): UInt? {
        // The pointer is freed after close, so it is never queried then.
        if (closed) return null
        val l = QFrameCrypto.nativeLastLeaf(ptr).takeIf { it >= 0 } ?: return null
        return l.toUInt()
    }

    @Synchronized override fun close() {
        if (closed) return
        // Set before the release, so a second close cannot free the pointer twice.
        closed = true
        QFrameCrypto.nativeReleaseDecryptor(ptr)
    }
}
