/*
 * Pairs a day count, as an unsigned int, with an includeMedia flag.
 */
package im.qchat.core

data class HistoryTransfer(
    var days: UInt,
    var includeMedia: Boolean,
) {
    companion object
}
