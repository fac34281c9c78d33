/*
 * Closed set of report subjects: an account, optionally tied to a group, or a group.
 */
package im.qchat.app.ui.chats

sealed class ReportTarget {
    /**
     * Plain class, so two instances with equal byte arrays are still unequal.
     */
    class Account(
        val peer: ByteArray,
        val name: String,
        val groupId: ByteArray? = null,
        val upToSentAt: Long? = null,
    ) : ReportTarget()
    class Group(val groupId: ByteArray) : ReportTarget()
}
