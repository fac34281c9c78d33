/*
 * Summarises read receipts for one message. For example, three readers with of = 5 means three of
 * five members have read it.
 */
package im.qchat.core

/**
 * Read receipts for a group message: the members who have read it,
 * out of `of` members, and whether receipts are available at all.
 */
data class GroupReceipts(
    var readers: List<GroupReader>,
    var of: UInt,
    var available: Boolean
) {
    companion object
}
