package im.qchat.app.data.backups

/** Where a backup to inspect or restore lives. */
sealed class BackupSourceRef {
    /** The backup stored on the server. */
    object Server : BackupSourceRef()

    /** A backup file on this phone. */
    data class File(val path: String) : BackupSourceRef()
}
