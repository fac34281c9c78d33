package im.qchat.app.data.backups

/** One destination's most recent backup. */
data class LastBackupItem(
    val destination: String,
    val at: Long,
    val storedBytes: Long,
    val messages: Long,
)
