/*
 * Mutable record of a URL list, username, credential and unsigned ttl.
 */
package im.qchat.core

data class TurnCredentials(
    var urls: List<String>,
    var username: String,
    var credential: String,
    var ttl: ULong,
) {
    companion object
}
