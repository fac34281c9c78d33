package im.qchat.app.ui.settings

import im.qchat.app.data.backups.BackupFrequency
import im.qchat.app.data.backups.BackupRunState
import im.qchat.app.data.backups.BackupScheduler
import im.qchat.app.data.backups.BackupSettings
import im.qchat.app.data.backups.BackupSettingsStore
import im.qchat.app.data.backups.BackupsRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * ViewModel for the Backups screen. Everything the page shows is in [state],
 * and every button is a function here that runs one of the [BackupsRepository]
 * actions.
 *
 * Turning a separate backup code on has two steps: [turnOnSeparateCode] creates
 * a code and puts it in [BackupsState.newCode], which starts a quiz on some of
 * its words; [confirmCode] checks the answers and closes the quiz on success.
 *
 * [errorText] turns a failure into the message shown on screen, and [pickThree]
 * chooses which word positions the quiz asks for.
 */
class BackupsViewModel(
    private val repo: BackupsRepository,
    private val store: BackupSettingsStore,
    private val scheduler: BackupScheduler,
    private val errorText: (Throwable) -> String = { t -> t.message ?: "Something went wrong." },
    private val pickThree: (Int) -> List<Int> = { n -> (0 until n).shuffled().take(3).sorted() },
) {
    private val _state = MutableStateFlow(BackupsState(settings = store.load()))
    val state: StateFlow<BackupsState> = _state

    /** The repository's own backup-run flow, re-exposed so the screen can watch a backup that is running. */
    val run: StateFlow<BackupRunState?> get() = repo.run

    /**
     * Fetches the backup status and whether the account has paid storage.
     *
     * The two are fetched separately: a failed status is reported as
     * [BackupsState.error], while a failed plan check just leaves
     * [BackupsState.paid] as it was.
     */
    suspend fun load() {
        val s = runCatching { repo.status() }
        val paid = runCatching { repo.paidStorage() }.getOrNull()
        val info = s.getOrNull()
        _state.update {
            it.copy(
                loading = false,
                paid = paid ?: it.paid,
                hasKey = info?.hasKey ?: it.hasKey,
                separateCode = info?.separateCode ?: it.separateCode,
                last = info?.last ?: it.last,
                error = s.exceptionOrNull()?.let { t -> errorText(t) },
            )
        }
        // Once the account is known not to be paid, the server backup is turned
        // off. If the plan check failed, the setting is left alone.
        if (paid == false && _state.value.settings.server) {
            save(_state.value.settings.copy(server = false))
        }
    }

    fun clearMessages() = _state.update { it.copy(error = null, notice = null) }

    /** Persist [s] and (re)arm the schedule that enforces it. */
    private fun save(s: BackupSettings) {
        // The screen state is updated last. If store or scheduler throws, the shown settings stay
        // unchanged.
        store.save(s)
        scheduler.schedule(s)
        _state.update { it.copy(settings = s) }
    }

    /**
     * Flip the "keep a backup in Q Chat storage" switch. Turning it on is
     * refused with an error unless the account is known to be paid.
     */
    fun setServer(on: Boolean): Boolean {
        // An unknown plan (null) is refused the same way as an unpaid one.
        if (on && _state.value.paid != true) {
            _state.update { it.copy(error = "Available on paid plans.") }
            return false
        }
        save(_state.value.settings.copy(server = on))
        return true
    }
    fun setFolder(uri: String, name: String?) = save(_state.value.settings.copy(folderUri = uri, folderName = name))
    fun removeFolder() = save(_state.value.settings.copy(folderUri = null, folderName = null))
    fun setIncludeMedia(on: Boolean) = save(_state.value.settings.copy(includeMedia = on))
    fun setFrequency(f: BackupFrequency) = save(_state.value.settings.copy(frequency = f))

    /**
     * Starts a backup through the repository and returns at once. Progress
     * arrives on [run], which the caller collects.
     *
     * Refuses with an error when this phone has no backup key yet or when no
     * destination is chosen.
     */
    fun backUpNow(): Boolean {
        // One snapshot is used for both checks and for startBackUp, so the settings that start the
        // backup are the ones that were checked.
        val st = _state.value
        val error = when {
            !st.hasKey -> "This phone doesn't have your backup key yet. Enter your 24 recovery words once to turn backups on."
            !st.settings.anyDestination -> "Choose where to keep backups first."
            else -> null
        }
        if (error != null) {
            _state.update { it.copy(error = error) }
            return false
        }
        _state.update { it.copy(error = null, notice = null) }
        repo.startBackUp(st.settings)
        return true
    }

    /** Stop an in-progress backup. */
    fun cancel() = repo.cancel()

    /**
     * Runs one backup-related action. It sets `working` up front so the buttons
     * grey out, routes any failure through [errorText] into a readable
     * [BackupsState.error], and on success reloads the server state.
     */
    private suspend fun act(block: suspend () -> Unit): Boolean {
        _state.update { it.copy(busy = true, error = null, notice = null) }
        val r = runCatching { block() }
        _state.update { it.copy(busy = false, error = r.exceptionOrNull()?.let { t -> errorText(t) }) }
        // Reloading after success picks up the new hasKey and separateCode values from the server.
        if (r.isSuccess) load()
        return r.isSuccess
    }

    /**
     * Checks that the phrase has 24 words and shows an error if not. Returns true
     * when rejected.
     */
    private fun wordsError(words: String): Boolean {
        // Only exactly 24 words pass; 23 or 25 are both rejected.
        if (BackupText.wordCount(words) == 24) return false
        _state.update { it.copy(error = "Enter all 24 words, separated by spaces.") }
        return true
    }

    /** Stores the 24 recovery words on this phone. */
    suspend fun enterRecoveryWords(words: String): Boolean {
        // A malformed phrase is rejected here, so it never reaches the repository and the working
        // flag is never set.
        if (wordsError(words)) return false
        return act { repo.useRecoveryWords(words) }
    }

    /**
     * Step one of turning a separate backup code on: create the code and park it
     * in [BackupsState.newCode] together with the word positions to quiz on.
     */
    suspend fun turnOnSeparateCode(): Boolean = act {
        val words = repo.useSeparateCode()
        // If useSeparateCode throws, this line is skipped and no quiz starts. The default
        // pickThree returns three distinct positions in ascending order, for example [2, 9, 17]
        // out of 24.
        _state.update { it.copy(newCode = NewBackupCode(words, pickThree(words.size))) }
    }

    /**
     * Step two: check the words the person typed back against the picked words
     * of the new code. The comparison trims whitespace and ignores case.
     */
    fun confirmCode(answers: List<String>): Boolean {
        // With no quiz in progress, this returns false and leaves the state as it is.
        val code = _state.value.newCode ?: return false
        // The size check runs first so a short answer list fails instead of indexing past its end.
        val ok = answers.size == code.picks.size &&
            code.picks.indices.all { i ->
                answers[i].trim().lowercase() == code.words[code.picks[i]]
            }
        _state.update {
            if (ok) it.copy(newCode = null, error = null, notice = "Backups now open with your separate code.")
            else it.copy(error = "That doesn't match. Check your copy.")
        }
        return ok
    }

    /**
     * Switch back to the recovery words. This reuses the enter-once flow but
     * shows its own notice on success.
     */
    suspend fun turnOffSeparateCode(s: String): Boolean {
        if (wordsError(s)) return false
        val ok = act { repo.useRecoveryWords(s) }
        // Set after act for the same reason: act would wipe an earlier notice.
        if (ok) _state.update { it.copy(notice = "Backups open with your recovery words again.") }
        return ok
    }

    /** Deletes the backup in Q Chat storage and turns the server backup off. */
    suspend fun deleteServerBackup(): Boolean = act {
        repo.deleteServerBackup()
        // With the copy gone, the server switch and its schedule are turned off.
        save(_state.value.settings.copy(server = false))
    }
        .also { if (it) _state.update { s -> s.copy(notice = "Your backup in Q Chat storage was deleted.") } }
}
