/*
 * Three connection states, ordered from offline through connecting to online.
 */
package im.qchat.core

enum class ConnectionState {
    OFFLINE,
    CONNECTING,
    ONLINE;

    companion object
}
