package im.qchat.app.data.backups

/** What a backup run saved. */
data class BackupSummary(
    val createdAt: Long,
    val records: Long,
    val mediaFiles: Long,
    val mediaBytes: Long,
)
