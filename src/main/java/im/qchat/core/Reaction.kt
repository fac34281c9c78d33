/*
 * One emoji with its count and a `mine` flag, all mutable.
 */
package im.qchat.core

data class Reaction (
    var `emoji`: kotlin.String, 
    var `count`: kotlin.UInt, 
    var `mine`: kotlin.Boolean
) {
    companion object
}
