/*
 * Holds an account's id bytes, its device number and whether history was offered.
 */
package im.qchat.core

data class AccountInfo(
    var accountId: ByteArray,
    var deviceNo: UShort,
    var historyOffered: Boolean = false,
) {
    companion object
}
