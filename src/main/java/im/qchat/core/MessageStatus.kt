/*
 * Lists seven message states, and their order sets each ordinal.
 */
package im.qchat.core

enum class MessageStatus {
    SENDING,
    SENT,
    DELIVERED,
    READ,
    FAILED,
    RECEIVED,
    SEEN;

    companion object
}
