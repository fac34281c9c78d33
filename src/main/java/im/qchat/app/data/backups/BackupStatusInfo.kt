package im.qchat.app.data.backups

/** The current backup status. */
data class BackupStatusInfo(
    /** Whether a key exists on this phone. */
    val hasKey: Boolean,
    /** Whether the key is sealed under a separate code. */
    val separateCode: Boolean,
    val last: List<LastBackupItem>,
)
