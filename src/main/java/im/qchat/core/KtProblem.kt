/*
 * Mutable record of one KT problem; generated equals compares peer arrays by reference, not
 * content.
 */
package im.qchat.core

/** One recorded KT problem. */
data class KtProblem(
    var id: Long,
    var kind: String,
    var ownAccount: Boolean,
    var peer: ByteArray?,
    var epoch: ULong,
    var detail: String,
    var foundAt: ULong,
) {
    companion object
}
