package im.qchat.app.data.backups

/** What a restore brought back. */
data class RestoreSummary(
    val messages: Long,
    val contacts: Long,
    val groups: Long,
    val damagedParts: Int,
    val mediaPending: Long,
)
