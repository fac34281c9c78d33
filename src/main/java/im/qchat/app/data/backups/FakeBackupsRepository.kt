package im.qchat.app.data.backups

import im.qchat.app.ui.settings.BackupText
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** In-memory fake of [BackupsRepository]; [failNext] makes the next call fail once. */
class FakeBackupsRepository(
    var hasKey: Boolean = true,
    var separateCode: Boolean = false,
    var paid: Boolean? = true,
    var last: List<LastBackupItem> = emptyList(),
    var backups: Map<BackupSourceRef, BackupSummary> = emptyMap(),
    var opensWith: Map<BackupSourceRef, BackupUnlockKey> = emptyMap(),
    var hasHistory: Boolean = false,
    var restoreResult: RestoreSummary = RestoreSummary(120, 4, 2, 0, 3),
    var failNext: Throwable? = null,
) : BackupsRepository {
    /**
     * Stays null until backUp first runs and is exposed read-only through run.
     */
    private val _run = MutableStateFlow<BackupRunState?>(null)
    override val run: StateFlow<BackupRunState?> = _run

    val ranWith = mutableListOf<BackupSettings>()
    var cancelled = false
    var deleted = false
    var replaced: Boolean? = null
    var recoveryWords: String? = null
    var mediaStarted: Pair<BackupSourceRef, BackupUnlockKey>? = null

    /**
     * Returns the queued throwable and clears it, so a failure fires once; null means the call
     * proceeds.
     */
    private fun failure(): Throwable? =
        failNext?.also { failNext = null }

    override fun status(): BackupStatusInfo {
        failure()?.let { throw it }
        return BackupStatusInfo(hasKey, separateCode, last)
    }

    override suspend fun paidStorage(): Boolean? = paid

    override suspend fun backUp(settings: BackupSettings) {
        // For a BackupException that carries a problem, the error text comes from
        // BackupText.problem; otherwise it is the throwable's message. The run is marked finished
        // before the rethrow.
        failure()?.let {
            _run.value =
                BackupRunState(
                    finished = true,
                    error = (it as? BackupException)?.problem?.let { p -> BackupText.problem(p) } ?: it.message,
                )
            throw it
        }
        // Only successful runs are recorded, because the failure branch throws first.
        ranWith.add(settings)
        _run.value =
            BackupRunState(
                stage = BackupStage.Finishing,
                done = 1,
                total = 1,
                finished = true,
                storedBytes = 1024 * 1024,
            )
    }

    override fun startBackUp(settings: BackupSettings) {
        // Blocks the caller until backUp completes, and runCatching drops any exception, so a
        // failure shows only on run.
        runCatching { runBlocking { backUp(settings) } }
    }

    override fun cancel() {
        cancelled = true
    }

    override fun useSeparateCode(): List<String> {
        failure()?.let { throw it }
        separateCode = true
        hasKey = true
        // Returns 24 placeholder words, word0 through word23.
        return List(24) { "word$it" }
    }

    override fun useRecoveryWords(words: String) {
        failure()?.let { throw it }
        recoveryWords = words
        separateCode = false
        hasKey = true
    }

    override suspend fun deleteServerBackup() {
        failure()?.let { throw it }
        deleted = true
    }

    private fun check(
        source: BackupSourceRef,
        unlock: BackupUnlockKey,
    ): BackupSummary {
        failure()?.let { throw it }
        // A stored key is refused before any matching when no key exists.
        if (unlock == BackupUnlockKey.Stored && !hasKey) throw BackupException(BackupProblem.NoKey)
        // A source missing from opensWith needs the stored key, which the stored key or any
        // RecoveryWords value satisfies. A source with an entry opens only with an equal key.
        val needed = opensWith[source] ?: BackupUnlockKey.Stored
        val opens =
            if (needed == BackupUnlockKey.Stored) {
                unlock == BackupUnlockKey.Stored || unlock is BackupUnlockKey.RecoveryWords
            } else {
                unlock == needed
            }
        // A key that fails reports NotFound for the server source and WrongKey for any other
        // source. A key that opens a source with no entry in backups also reports NotFound.
        if (!opens) throw BackupException(if (source == BackupSourceRef.Server) BackupProblem.NotFound else BackupProblem.WrongKey)
        return backups[source] ?: throw BackupException(BackupProblem.NotFound)
    }

    override suspend fun inspect(
        source: BackupSourceRef,
        unlock: BackupUnlockKey,
    ): BackupSummary = check(source, unlock)

    override suspend fun restore(
        source: BackupSourceRef,
        unlock: BackupUnlockKey,
        replace: Boolean,
        onProgress: (BackupStage, Long, Long) -> Unit,
    ): RestoreSummary {
        check(source, unlock)
        // This runs after check, so key errors take precedence over the history refusal.
        if (hasHistory && !replace) throw BackupException(BackupProblem.HasHistory)
        replaced = replace
        // Reports two fixed steps, half done and then complete, before returning restoreResult.
        onProgress.invoke(BackupStage.Records, 50, 100)
        onProgress.invoke(BackupStage.Records, 100, 100)
        return restoreResult
    }

    override fun restoreMediaInBackground(
        source: BackupSourceRef,
        unlock: BackupUnlockKey,
    ) {
        // Only records the request; no restore work runs.
        mediaStarted = source to unlock
    }
}
