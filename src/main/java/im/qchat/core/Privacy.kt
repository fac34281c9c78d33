/*
 * Two flags lifted by QClient.privacy; setPrivacy takes the same two as separate Booleans.
 */
package im.qchat.core

data class Privacy(
    var readReceipts: Boolean,
    var typingIndicators: Boolean,
) {
    companion object
}
