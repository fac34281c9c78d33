/*
 * Mutable summary of a restore: item counts, damaged parts, pending media and a string map of
 * local settings.
 */
package im.qchat.core

data class RestoreResult (
    var `createdAt`: kotlin.ULong, 
    var `messages`: kotlin.ULong, 
    var `contacts`: kotlin.ULong, 
    var `groups`: kotlin.ULong, 
    var `calls`: kotlin.ULong, 
    var `damagedParts`: kotlin.UInt, 
    var `mediaPending`: kotlin.ULong, 
    var `localSettings`: Map<kotlin.String, kotlin.String>
) {
    companion object
}
