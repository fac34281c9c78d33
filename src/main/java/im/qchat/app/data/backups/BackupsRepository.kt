package im.qchat.app.data.backups

import im.qchat.core.QException
import java.io.FileNotFoundException
import kotlinx.coroutines.flow.StateFlow

/**
 * Backup and restore operations offered to the UI.
 */
interface BackupsRepository {
    /** Live background-run state. */
    val run: StateFlow<BackupRunState?>

    /** Current backup status. */
    @Throws(BackupException::class, QException::class)
    fun status(): BackupStatusInfo

    /** Whether server storage is available for backups. */
    suspend fun paidStorage(): Boolean?

    /** Uses the given recovery words for the backup key. */
    fun useRecoveryWords(words: String)

    /** Switches to a separate code and returns it. */
    fun useSeparateCode(): List<String>

    /** Runs a backup with the given settings and suspends until it is done. */
    @Throws(BackupException::class, QException::class, FileNotFoundException::class)
    suspend fun backUp(settings: BackupSettings)

    /** Starts a backup in the background. */
    fun startBackUp(settings: BackupSettings)

    /** Cancels the running background backup. */
    fun cancel()

    /** Deletes the backup stored on the server. */
    suspend fun deleteServerBackup()

    /**
     * Reads the summary of the backup at [source] without restoring it.
     */
    @Throws(BackupException::class, QException::class)
    suspend fun inspect(
        source: BackupSourceRef,
        unlock: BackupUnlockKey,
    ): BackupSummary

    /**
     * Restores from [source], reporting the stage and progress through
     * [onProgress]; [replace] decides whether existing data is replaced.
     */
    @Throws(BackupException::class, QException::class)
    suspend fun restore(
        source: BackupSourceRef,
        unlock: BackupUnlockKey,
        replace: Boolean,
        onProgress: (BackupStage, Long, Long) -> Unit,
    ): RestoreSummary

    /**
     * Restores the media of [source] in the background.
     */
    fun restoreMediaInBackground(
        source: BackupSourceRef,
        unlock: BackupUnlockKey,
    )
}
