/*
 * Loads the native frame-crypto library on first use and exposes JNI calls that create, release
 * and query encryptors and decryptors as raw pointers.
 */
package im.qchat.app.call

object QFrameCrypto {
    init {
        System.loadLibrary("qchat_frame_crypto")
    }

    external fun nativeCreateEncryptor(handle: Long, context: Int): Long
    external fun nativeCreateDecryptor(handle: Long): Long
    external fun nativeReleaseEncryptor(ptr: Long)
    external fun nativeReleaseDecryptor(ptr: Long)
    external fun nativeLastLeaf(decryptor: Long): Long
    external fun nativeCounters(decryptor: Long): LongArray?
}
