/*
 * Quoted message details; ByteArray `author` makes data-class equality compare by reference.
 */
package im.qchat.core

data class Quote (
    var `author`: kotlin.ByteArray, 
    var `sentAt`: kotlin.ULong, 
    var `text`: kotlin.String, 
    var `targetId`: kotlin.Long?
) {
    companion object
}
