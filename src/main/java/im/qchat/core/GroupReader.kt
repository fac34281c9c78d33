/*
 * Pairs a reader's raw account id with an unsigned read timestamp.
 */
package im.qchat.core

/**
 * One group member who has read a message, with the time they read it.
 */
data class GroupReader(
    var accountId: ByteArray,
    var readAt: ULong
) {
    companion object
}
