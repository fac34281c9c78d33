// Stand-in for the native core library "qchat": group-call frame encryption (GroupCallFrameCrypto): a frame is
// its clear VP8 header, the sender's leaf, then the payload XORed with a stream from the sender's call key.
package im.qchat.standin

import im.qchat.core.*
import java.nio.ByteBuffer

internal class FrameCrypto {
    private var keys: CallKeys? = null
    private var encrypted = 0uL
    private var decrypted = 0uL
    private var failed = 0uL
    private var noKey = 0uL

    private fun stream(key: ByteArray, data: ByteArray, from: Int) {
        var block = ByteArray(0)
        for (i in from until data.size) {
            val j = i - from
            if (j % 32 == 0) block = Client.sha(key + (j / 32).toString().toByteArray())
            data[i] = (data[i].toInt() xor block[j % 32].toInt()).toByte()
        }
    }

    private fun clearBytes(vp8: Boolean, frame: ByteArray) = if (!vp8 || frame.isEmpty()) 0 else if (frame[0].toInt() and 1 == 0) 10 else 3

    @Synchronized fun setKeys(k: CallKeys) { keys = k }
    @Synchronized fun clear() { keys = null }
    @Synchronized fun stats() = FrameCryptoStats(encrypted, decrypted, failed, noKey)

    @Synchronized fun encrypt(vp8: Boolean, frame: ByteArray): ByteArray {
        val k = keys ?: run { noKey++; throw QException.Invalid("no call key") }
        val clear = clearBytes(vp8, frame).coerceAtMost(frame.size)
        val out = ByteBuffer.allocate(frame.size + 4).put(frame, 0, clear).putInt(k.send.leaf.toInt()).put(frame, clear, frame.size - clear).array()
        stream(k.send.baseKey, out, clear + 4)
        encrypted++
        return out
    }

    @Synchronized fun decrypt(vp8: Boolean, frame: ByteArray): DecryptResult {
        val clear = clearBytes(vp8, frame)
        if (frame.size < clear + 4) { failed++; return DecryptResult.Dropped(FrameDrop.MALFORMED) }
        val leaf = ByteBuffer.wrap(frame, clear, 4).int.toUInt()
        val rk = keys?.receive?.firstOrNull { it.leaf == leaf } ?: run { noKey++; return DecryptResult.Dropped(FrameDrop.NO_KEY) }
        if (rk.muted) return DecryptResult.Dropped(FrameDrop.MUTED)
        val body = frame.copyOfRange(0, clear) + frame.copyOfRange(clear + 4, frame.size)
        stream(rk.baseKey, body, clear)
        decrypted++
        return DecryptResult.Ok(DecryptedFrame(body, leaf))
    }
}
