/*
 * Three unlock cases: Stored carries no data, and the other two each hold a words string.
 */
package im.qchat.core

sealed class BackupUnlock {
    object Stored : BackupUnlock()

    data class BackupCode(val words: String) : BackupUnlock() {
        companion object
    }

    data class RecoveryWords(val words: String) : BackupUnlock() {
        companion object
    }

    companion object
}
