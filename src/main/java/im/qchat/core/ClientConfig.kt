/*
 * Groups database path and key, files directory, server address, trust and licence keys, and
 * key-transparency settings that default to empty.
 */
package im.qchat.core

data class ClientConfig (
    var dbPath: String, 
    var dbKey: ByteArray, 
    var filesDir: String, 
    var serverUrl: String, 
    var origin: String?,
    var trustRoot: ByteArray,
    var licenceKey: ByteArray,
    var ktKey: String = "", 
    var ktVrfKey: String = "", 
    var ktAuditors: String = ""
) {
    companion object
}
