package im.qchat.app.data.backups

/**
 * How the backup key is obtained for an export or a restore.
 */
sealed interface BackupUnlockKey {
    /** Recovery words. */
    data class RecoveryWords(val words: String) : BackupUnlockKey
    /** A code. */
    data class Code(val words: String) : BackupUnlockKey
    /** The key is already on this device. */
    data object Stored: BackupUnlockKey
}
