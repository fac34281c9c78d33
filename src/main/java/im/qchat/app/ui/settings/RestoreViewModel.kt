package im.qchat.app.ui.settings

import im.qchat.app.data.backups.BackupException
import im.qchat.app.data.backups.BackupProblem
import im.qchat.app.data.backups.BackupSourceRef
import im.qchat.app.data.backups.BackupStage
import im.qchat.app.data.backups.BackupUnlockKey
import im.qchat.app.data.backups.BackupsRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Restore walking one source with one unlock key. The source is the server or a
 * file; the key is the stored one, a backup code or recovery words.
 */
class RestoreViewModel(
    private val repo: BackupsRepository,
    private val errorText: (Throwable) -> String = { it.message ?: "Something went wrong." },
) {
    private val _step = MutableStateFlow<RestoreStep>(RestoreStep.Looking)
    val step: StateFlow<RestoreStep> = _step

    // This is kept across calls, so restore() reuses whichever key the last inspection was run
    // with, even a failed one.
    var unlock: BackupUnlockKey = BackupUnlockKey.Stored
        private set

    /** Server restore. Inspect with the current unlock key and go from there. */
    suspend fun lookOnServer() = inspect(BackupSourceRef.Server)

    /** File restore. Same inspection, run on the given file. */
    suspend fun useFile(path: String) = inspect(BackupSourceRef.File(path))

    /** Ask for the 24-word backup code. */
    fun askCode(source: BackupSourceRef = BackupSourceRef.Server) {
        _step.value = RestoreStep.NeedCode(source)
    }

    /** Submit the backup code and inspect. */
    suspend fun submitCode(source: BackupSourceRef, words: String) {
        // The count is checked before the key changes, so a short entry keeps the previous key in
        // place.
        if (BackupText.wordCount(words) != 24) {
            _step.value = RestoreStep.NeedCode(source, "Enter all 24 words, separated by spaces.")
            return
        }
        unlock = BackupUnlockKey.Code(words)
        inspect(source)
    }

    /** Submit the 24 recovery words and inspect. */
    suspend fun submitWords(source: BackupSourceRef, words: String) {
        if (BackupText.wordCount(words) != 24) {
            _step.value = RestoreStep.NeedWords(source, "Enter all 24 words, separated by spaces.")
            return
        }
        unlock = BackupUnlockKey.RecoveryWords(words)
        inspect(source)
    }

    private suspend fun inspect(source: BackupSourceRef) {
        // The spinner shows while the repository call runs; the try expression below then replaces
        // it with the outcome.
        _step.value = RestoreStep.Looking
        _step.value = try {
            val summary = repo.inspect(source, unlock)
            RestoreStep.Found(summary, source)
        } catch (e: BackupException) {
            when (e.problem) {
                // With no key available, the user is asked for the recovery words.
                BackupProblem.NoKey -> RestoreStep.NeedWords(source)
                BackupProblem.WrongKey -> when (unlock) {
                    // A wrong code or wrong words ask again for the same key; a failing
                    // stored key asks for the separate backup code.
                    is BackupUnlockKey.Code -> RestoreStep.NeedCode(source, BackupText.problem(BackupProblem.WrongKey))
                    is BackupUnlockKey.RecoveryWords -> RestoreStep.NeedWords(source, BackupText.problem(BackupProblem.WrongKey))
                    BackupUnlockKey.Stored -> RestoreStep.NeedCode(
                        source,
                        "This account's backups use a separate backup code. Enter its 24 words.",
                    )
                }
                BackupProblem.NotFound -> if (unlock is BackupUnlockKey.Code) {
                    // Nothing found under a backup code is reported as a wrong code.
                    RestoreStep.NeedCode(source, BackupText.problem(BackupProblem.WrongKey))
                } else {
                    RestoreStep.NotFound(BackupText.problem(BackupProblem.NotFound))
                }
                else -> RestoreStep.Failed(BackupText.problem(e.problem), source)
            }
        } catch (e: Throwable) {
            RestoreStep.Failed(errorText(e), source)
        }
    }

    /**
     * Run the restore end to end, reporting progress per stage. Existing history
     * asks for confirmation before it is replaced.
     */
    suspend fun restore(source: BackupSourceRef, replace: Boolean = false) {
        _step.value = RestoreStep.Restoring(BackupStage.Records, 0)
        _step.value = try {
            val result = repo.restore(source, unlock, replace) { stage, done, total ->
                val pct = if (total <= 0) 0
                else ((100 * done) / total).coerceIn(0, 100).toInt()
                _step.value = RestoreStep.Restoring(stage, pct)
            }
            // Media restores in the background: the restore completes without
            // waiting for any of it.
            repo.restoreMediaInBackground(source, unlock)
            RestoreStep.Done(result)
        } catch (e: BackupException) {
            when (e.problem) {
                // The UI confirms first, then calls restore again with replace set to true.
                BackupProblem.HasHistory -> RestoreStep.ConfirmReplace(source)
                BackupProblem.Cancelled -> RestoreStep.Failed("The restore was stopped.", source)
                else -> RestoreStep.Failed(BackupText.problem(e.problem), source)
            }
        } catch (e: Throwable) {
            RestoreStep.Failed(errorText(e), source)
        }
    }

    fun cancel() = repo.cancel()
}
