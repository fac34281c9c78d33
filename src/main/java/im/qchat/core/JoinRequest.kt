/*
 * Account id bytes plus an unsigned receivedAt; data-class equality compares accountId by
 * reference.
 */
package im.qchat.core

data class JoinRequest(
    var accountId: ByteArray,
    var receivedAt: ULong,
) {
    companion object
}
