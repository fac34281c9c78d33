package im.qchat.app.data.backups

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import im.qchat.app.data.Core
import im.qchat.app.ui.settings.BackupText
import im.qchat.core.BackupError
import im.qchat.core.BackupListener
import im.qchat.core.BackupPhase
import im.qchat.core.BackupTarget
import im.qchat.core.BackupUnlock
import im.qchat.core.QClient
import im.qchat.core.RestoreSource
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex

/**
 * The real [BackupsRepository]: every call lands on a core entry (via SAF for
 * folder targets), the typed [im.qchat.core.QException.Backup] is mapped to a
 * [BackupException] carrying a stable [BackupProblem], and core's progress is
 * surfaced as the live [run] state the screen renders.
 */
class CoreBackupsRepository(
    private val core: Core,
    private val context: Context,
) : BackupsRepository {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Mutex()
    private val _run = MutableStateFlow<BackupRunState?>(null)
    override val run: StateFlow<BackupRunState?> = _run

    private val client: QClient get() = core.client

    override fun status(): BackupStatusInfo = wrap {
        val s = client.backupStatus()
        BackupStatusInfo(
            hasKey = s.hasKey,
            separateCode = s.separateCode,
            last = s.last.map { LastBackupItem(it.destination, it.at.toLong(), it.storedBytes.toLong(), it.messages.toLong()) },
        )
    }

    /**
     * Any failure to read the license gives null, meaning unknown, rather than false.
     */
    override suspend fun paidStorage(): Boolean? = runCatching {
        client.license()
    }.getOrNull()?.let { license ->
        BackupText.paidTier(tier = license.tier, status = license.status)
    }

    override suspend fun backUp(settings: BackupSettings) {
        // One backup at a time: a call while one is already running is
        // dropped, not queued.
        if (!lock.tryLock()) return
        try {
            _run.value = BackupRunState()
            var sentBytes = 0L
            val opts = im.qchat.core.BackupSettings(settings.includeMedia, emptyMap(), "0.1.451")
            // Each progress tick replaces the whole state, so sentBytes shows only in the final
            // state, not during the run.
            val onProgress = listener { phase, done, total ->
                _run.value = BackupRunState(stage = phase, done = done, total = total)
            }
            // Any failure, on the server or in the folder, marks run finished with the mapped
            // error and rethrows. A server failure also skips the folder target.
            try {
                if (settings.server) {
                    sentBytes += wrapSuspend {
                        client.backupNow(BackupTarget.Server, opts, onProgress)
                    }.storedBytes.toLong()
                }
                settings.folderUri?.let { sentBytes += toFolder(Uri.parse(it), opts, onProgress) }
                // A 1/1 Finishing state lets the screen draw a full bar. sentBytes sums the server
                // and folder byte counts.
                _run.value = BackupRunState(BackupStage.Finishing, 1, 1, finished = true, storedBytes = sentBytes)
            } catch (e: Throwable) {
                _run.value = BackupRunState(finished = true, error = BackupText.error(e))
                throw e
            }
        } finally {
            // Unlocking in finally frees the next backup even when this one fails or its coroutine
            // is cancelled.
            lock.unlock()
        }
    }

    override fun startBackUp(settings: BackupSettings) {
        // Failures are swallowed here. The screen learns of them only through run, which backUp
        // sets to a finished error state before rethrowing.
        scope.launch { runCatching { backUp(settings) } }
    }

    /**
     * Write the backup into the user's chosen folder through SAF: a new
     * document is created in the tree and core writes into its file
     * descriptor. Returns the stored byte count.
     */
    private suspend fun toFolder(
        tree: Uri,
        opts: im.qchat.core.BackupSettings,
        listener: BackupListener,
    ): Long {
        val resolver = context.contentResolver
        val parent = DocumentsContract.buildDocumentUriUsingTree(
            tree,
            DocumentsContract.getTreeDocumentId(tree),
        )
        // Locale.US keeps the digits ASCII whatever the device locale, so the prefix and suffix
        // checks in removeOlder still match. The name has minute resolution.
        val name = "QChat-backup-" + SimpleDateFormat("yyyy-MM-dd-HHmm", Locale.US).format(Date()) + ".fcbk"
        // If the tree can no longer be written to, fail with a message that
        // asks for the folder to be chosen again.
        val destination = runCatching {
            // Both outcomes, createDocument returning null or throwing, lead to the same
            // choose-again message.
            DocumentsContract.createDocument(resolver, parent, "application/octet-stream", name)
        }.getOrNull()
            ?: throw IllegalStateException("Can't write to the backup folder any more. Choose it again.")
        try {
            val pfd = resolver.openFileDescriptor(destination, "w")
                ?: throw IllegalStateException("Can't write to the backup folder any more. Choose it again.")
            // Core takes over the detached descriptor and writes the backup into it.
            val streamed = wrapSuspend {
                // detachFd hands the descriptor's ownership to core, so pfd is not closed here;
                // core writes scratch data under the no-backup staging dir.
                client.backupNow(BackupTarget.FileDescriptor(pfd.detachFd(), staging), opts, listener)
            }
            // The new file is in place: drop this folder's older backups so only
            // the single latest stays. A failure here leaves an extra backup,
            // never a missing one, so it can't undo the good backup that just
            // landed, and the caller reads the result as success.
            removeOlder(tree, keep = destination)
            return streamed.storedBytes.toLong()
        } catch (e: Throwable) {
            // The document is created before its bytes are written; a failed or
            // cancelled backup must not leave a truncated .fcbk file behind.
            runCatching { DocumentsContract.deleteDocument(resolver, destination) }
            throw e
        }
    }

    /** Scratch dir for core, inside the app's own no-backup storage. */
    private val staging: String
        get() = File(context.noBackupFilesDir, "backup-staging").apply { mkdirs() }.path

    /**
     * Keep only [keep] in the chosen [tree]: delete every older `.fcbk` backup
     * under either app's name. A failing query or deletion is ignored and just
     * leaves an extra file behind.
     */
    private fun removeOlder(tree: Uri, keep: Uri) {
        val resolver = context.contentResolver
        val keepId = DocumentsContract.getDocumentId(keep)
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(
            tree,
            DocumentsContract.getTreeDocumentId(tree),
        )
        val projection = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
        )
        // A failing query only skips the cleanup. The new backup is already written.
        runCatching {
            resolver.query(children, projection, null, null, null)?.use { cursor ->
                while (cursor.moveToNext()) {
                    // Indexes 0 and 1 follow the order of the projection array above.
                    val id = cursor.getString(0)
                    // Rows without a display name can't be matched to our naming scheme, so they
                    // are left alone.
                    val displayName = cursor.getString(1) ?: continue
                    val ours = displayName.startsWith("QChat-backup-") ||
                        displayName.startsWith("FrozenChat-backup-")
                    // Only files matching both a known prefix and the .fcbk suffix are deleted,
                    // and never the one just written.
                    if (ours && displayName.endsWith(".fcbk") && id != keepId) {
                        runCatching {
                            DocumentsContract.deleteDocument(
                                resolver,
                                DocumentsContract.buildDocumentUriUsingTree(tree, id),
                            )
                        }
                    }
                }
            }
        }
    }

    override fun cancel() = client.cancelBackup()

    override fun useSeparateCode(): List<String> = wrap { client.useSeparateBackupCode() }

    override fun useRecoveryWords(words: String) = wrap {
        // Words are normalised the same way as in BackupUnlockKey.toCore, so entry and unlock
        // agree.
        client.useRecoveryWordsForBackup(words.trim().lowercase())
    }

    override suspend fun deleteServerBackup() = wrapSuspend { client.deleteServerBackup() }

    override suspend fun inspect(source: BackupSourceRef, unlock: BackupUnlockKey): BackupSummary =
        wrapSuspend {
            val info = client.inspectBackup(source.toCore(), unlock.toCore())
            BackupSummary(info.createdAt.toLong(), info.records.toLong(), info.mediaFiles.toLong(), info.mediaBytes.toLong())
        }

    override suspend fun restore(
        source: BackupSourceRef,
        unlock: BackupUnlockKey,
        replace: Boolean,
        onProgress: (BackupStage, Long, Long) -> Unit,
    ): RestoreSummary {
        // The engine is stopped for the restore and, if it was running, started
        // again on every exit, success or failure.
        val wasRunning = core.running
        // Stopping happens before the try, so if stop itself throws, start is not called.
        core.stop()
        try {
            val result = wrapSuspend {
                client.restoreBackup(source.toCore(), unlock.toCore(), replace, listener(onProgress))
            }
            return RestoreSummary(
                messages = result.messages.toLong(),
                contacts = result.contacts.toLong(),
                groups = result.groups.toLong(),
                damagedParts = result.damagedParts.toInt(),
                mediaPending = result.mediaPending.toLong(),
            )
        } finally {
            if (wasRunning) core.start()
        }
    }

    override fun restoreMediaInBackground(source: BackupSourceRef, unlock: BackupUnlockKey) {
        scope.launch {
            runCatching { client.restoreBackupMedia(source.toCore(), unlock.toCore(), null) }
            // The local file is removed once the media attempt ends, whether it succeeded or not.
            // A server source has no local file to remove.
            if (source is BackupSourceRef.File) File(source.path).delete()
        }
    }

    private fun listener(onProgress: (BackupStage, Long, Long) -> Unit) =
        object : BackupListener {
            override fun onProgress(phase: BackupPhase, done: ULong, total: ULong) {
                // This when is exhaustive, so a new core phase fails to compile until it is
                // mapped.
                val stage = when (phase) {
                    BackupPhase.RECORDS -> BackupStage.Records
                    BackupPhase.MEDIA -> BackupStage.Media
                    BackupPhase.FINISHING -> BackupStage.Finishing
                }
                // ULong.toLong wraps values above Long.MAX_VALUE to negative numbers.
                onProgress.invoke(stage, done.toLong(), total.toLong())
            }
        }

    private fun BackupSourceRef.toCore(): RestoreSource = when (this) {
        BackupSourceRef.Server -> RestoreSource.Server
        is BackupSourceRef.File -> RestoreSource.File(path)
    }

    private fun BackupUnlockKey.toCore(): BackupUnlock = when (this) {
        BackupUnlockKey.Stored -> BackupUnlock.Stored
        // Words are typed by the user: trim and lowercase them so a
        // capitalised or whitespace-padded entry still matches.
        is BackupUnlockKey.RecoveryWords -> BackupUnlock.RecoveryWords(words.trim().lowercase())
        is BackupUnlockKey.Code -> BackupUnlock.BackupCode(words.trim().lowercase())
    }

    companion object {
        /** Translate a core failure to the stable code the screen switches on. */
        fun problem(e: im.qchat.core.QException.Backup): BackupProblem = when (e.kind) {
            BackupError.NOT_FOUND -> BackupProblem.NotFound
            BackupError.WRONG_KEY -> BackupProblem.WrongKey
            BackupError.NO_KEY -> BackupProblem.NoKey
            BackupError.NO_STORAGE -> BackupProblem.NoStorage
            BackupError.STORAGE_FULL -> BackupProblem.StorageFull
            BackupError.CANCELLED -> BackupProblem.Cancelled
            BackupError.HAS_HISTORY -> BackupProblem.HasHistory
            BackupError.DAMAGED -> BackupProblem.Damaged
        }

        /**
         * Only QException.Backup is translated. Every other exception passes through unchanged.
         */
        private inline fun <T> wrap(block: () -> T): T = try {
            block()
        } catch (e: im.qchat.core.QException.Backup) {
            throw BackupException(problem(e), e)
        }

        /**
         * crossinline lets the suspend block run inside the try without a non-local return
         * skipping the mapping.
         */
        private suspend inline fun <T> wrapSuspend(crossinline block: suspend () -> T): T = try {
            block()
        } catch (e: im.qchat.core.QException.Backup) {
            throw BackupException(problem(e), e)
        }
    }
}
