/*
 * Holds three unsigned 64-bit counts: conversations, messages and mediaBytes.
 */
package im.qchat.core

data class HistoryEstimate(
    var conversations: ULong,
    var messages: ULong,
    var mediaBytes: ULong,
) {
    companion object
}
