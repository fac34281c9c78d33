/*
 * The contract LinkRequest implements: a suspend complete taking a platform string, and a
 * synchronous qr.
 */
package im.qchat.core

interface LinkRequestInterface {
    
    suspend fun `complete`(`platform`: kotlin.String): AccountInfo
    
    fun `qr`(): kotlin.String
    
    companion object
}
