/*
 * Wraps a native frame encryptor built from the group call crypto handle and context, whose
 * pointer WebRTC uses; close frees it once, and repeat calls do nothing.
 */
package im.qchat.app.call

import im.qchat.core.GroupCallFrameCrypto
import livekit.org.webrtc.FrameEncryptor

class SframeEncryptor(crypto: GroupCallFrameCrypto, context: Int) : FrameEncryptor, AutoCloseable {
    private val ptr: Long = QFrameCrypto.nativeCreateEncryptor(crypto.nativeHandle().toLong(), context)
    private var closed = false

    override fun getNativeFrameEncryptor(): Long = ptr

    @Synchronized override fun close() {
        if (closed) return
        closed = true
        QFrameCrypto.nativeReleaseEncryptor(ptr)
    }
}
