/*
 * Declares the operations GroupCallFrameCrypto implements, each forwarded to the native object
 * through its handle.
 */
package im.qchat.core

interface GroupCallFrameCryptoInterface {
    
    fun `clear`()
    
    fun `decrypt`(vp8: kotlin.Boolean, frame: kotlin.ByteArray): DecryptResult
    
    /**
     * The implementation can throw QException, while decrypt returns a DecryptResult instead.
     */
    fun `encrypt`(`context`: TrackContext, vp8: kotlin.Boolean, frame: kotlin.ByteArray): kotlin.ByteArray
    
    fun `nativeHandle`(): kotlin.ULong
    
    fun `setKeys`(`keys`: CallKeys)
    
    fun `stats`(): FrameCryptoStats
    
    companion object
}
