package im.qchat.app.ui.settings

import im.qchat.app.data.backups.BackupException
import im.qchat.app.data.backups.BackupProblem
import im.qchat.app.data.backups.BackupRunState
import im.qchat.app.data.backups.BackupStage
import im.qchat.app.data.backups.BackupSummary
import im.qchat.app.data.backups.LastBackupItem
import im.qchat.app.data.backups.RestoreSummary
import java.text.NumberFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * What the backup screens show as words.
 *
 * Everything here does two things to its input: choose a phrase, and format
 * a number for a person to read.
 */
internal object BackupText {

    // --- backup key and backup code
    const val INTRO = "Your backups are encrypted on this phone. Only your 24 recovery words can open them. We can't."
    const val CODE_INTRO = "A separate backup code is 24 new words that open your backups instead of your recovery words. Write them down: without them, backups made from now on can't be restored."
    const val CODE_ASK = "This account's backups use a separate backup code. Enter its 24 words."
    const val CODE_OFF = "Backups will open with your recovery words again. Enter them to switch back."
    const val CODE_CONFIRM_FAILED = "That doesn't match. Check your copy."
    const val WORDS_COUNT = "Enter all 24 words, separated by spaces."
    const val NEED_WORDS = "This phone doesn't have your backup key yet. Enter your 24 recovery words once to turn backups on."

    // --- destinations ---
    const val NO_DESTINATION = "Choose where to keep backups first."
    const val PAID_ONLY = "Available on paid plans"
    const val UPGRADE = "Q Chat storage comes with an active licence. Renew or enter a licence key in Settings → Licence. Without one, you can back up to a folder."
    const val SERVER_HINT = "Kept encrypted on our servers, within your plan's backup space."
    const val FOLDER_HINT = "Any folder: phone storage, SD card, Google Drive, Nextcloud…"
    const val TEXT_ONLY_HINT = "Messages only: automatic backups run on any connection."
    const val MEDIA_HINT = "With photos and videos, automatic backups wait for Wi-Fi and charging."
    const val FOLDER_GONE = "Can't write to the backup folder any more. Choose it again."

    // --- running a backup and restoring
    const val GROUPS_WAITING = "Groups show “Waiting to be re-added” until another member's phone adds this one back. That happens by itself, usually within minutes. Old messages are readable now."
    const val MEDIA_LATER = "Photos and videos keep downloading in the background."
    const val REPLACE_CONFIRM = "Replace this phone's chats with the backup? Messages on this phone that aren't in the backup are lost."
    const val DELETE_CONFIRM = "Delete your backup from Q Chat storage? Backups in your folder stay. This can't be undone."

    /**
     * Indexed by Calendar.MONTH, which is zero-based: January is 0.
     */
    private val MONTHS = listOf(
        "Jan", "Feb", "Mar", "Apr", "May", "Jun",
        "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
    )

    /**
     * One sentence per problem, never [BackupProblem]'s raw name.
     *
     * `when` with no `else` is the point: someone adding a [BackupProblem]
     * variant must answer in words here, or this file stops compiling.
     */
    fun problem(p: BackupProblem): String = when (p) {
        BackupProblem.NotFound -> "No backup found for this account. If you saved one to a file, choose Restore from a file."
        BackupProblem.WrongKey -> "These words don't open this backup."
        BackupProblem.NoStorage -> "Backups in Q Chat storage are available on paid plans. You can back up to a folder instead."
        BackupProblem.StorageFull -> "Backup storage is full. Turn off photos and videos, or upgrade."
        BackupProblem.Cancelled -> "The backup was stopped. Your previous backup is still there."
        BackupProblem.HasHistory -> "This phone already has chats. Restoring replaces them."
        BackupProblem.Damaged -> "This backup is damaged and can't be restored."
        BackupProblem.NoKey -> "Enter your 24 recovery words once to turn on backups on this phone."
    }

    /**
     * The whole mapping, in one place, for anything the backup layer throws.
     * A [BackupException] gets its sentence; the folder-gone message passes
     * through unchanged; anything else gets [friendlyError].
     */
    fun error(e: Throwable): String = when {
        // Checked first, so a BackupException always gets its problem's sentence, whatever its
        // message says.
        e is BackupException -> problem(e.problem)
        // Already a sentence for the user
        e.message == FOLDER_GONE -> FOLDER_GONE
        else -> friendlyError(e)
    }

    /**
     * Any non-empty tier other than "free" counts as paid, and only while the
     * licence is **active or in grace**.
     */
    fun paidTier(tier: String?, status: String?): Boolean {
        // Null, empty, or "free" in any letter case means unpaid. For example, "FREE" is unpaid
        // and "Pro" is paid.
        val paid = !(tier.orEmpty().lowercase() == "free" || tier.isNullOrEmpty())
        // Unlike the tier, the status must match exactly, in lower case.
        return paid && (status == "active" || status == "grace")
    }

    /**
     * The size in the largest fitting binary unit.
     *
     * Bytes stay plain (`96 B`).
     */
    fun size(bytes: Long): String = when {
        // Locale.US keeps the decimal point a dot. For example, 1_610_612_736 bytes gives "1.5
        // GB".
        bytes >= 1_073_741_824L -> "%.1f GB".format(Locale.US, bytes / 1_073_741_824.0)
        // MB and KB are truncated, not rounded. For example, 1_572_864 bytes gives "1 MB", not
        // "1.5 MB".
        bytes >= 1_048_576L -> "${bytes / 1_048_576L} MB"
        bytes >= 1_024L -> "${bytes / 1_024L} KB"
        else -> "$bytes B"
    }

    /** A whole number with separators: `1,306`. */
    fun count(n: Long): String = NumberFormat.getIntegerInstance(Locale.US).format(n)

    /**
     * When something happened, by calendar day in [zone]: "today", "yesterday",
     * or the full date. The clock is a parameter so it can be tested without
     * real time.
     */
    fun whenText(ms: Long, now: Long = System.currentTimeMillis(),
                 zone: TimeZone = TimeZone.getDefault()): String {
        // Both calendars use the same zone, so both instants are placed on local days in that
        // zone.
        val sent = Calendar.getInstance(zone).apply { timeInMillis = ms }
        val today = Calendar.getInstance(zone).apply { timeInMillis = now }
        // Locale.US keeps the digits ASCII whatever the device locale is.
        val time = "%02d:%02d".format(Locale.US, sent.get(Calendar.HOUR_OF_DAY), sent.get(Calendar.MINUTE))
        val sameYear = sent.get(Calendar.YEAR) == today.get(Calendar.YEAR)
        // Days are counted only within one year, so 31 Dec seen on 1 Jan shows the full date, not
        // "yesterday". A later day in the same year gives a negative count, which also falls
        // through to the full date.
        val days = if (sameYear) today.get(Calendar.DAY_OF_YEAR) - sent.get(Calendar.DAY_OF_YEAR) else -1
        return when (days) {
            0 -> "today $time"
            1 -> "yesterday $time"
            else -> "${sent.get(Calendar.DAY_OF_MONTH)} ${MONTHS[sent.get(Calendar.MONTH)]}" +
                    " ${sent.get(Calendar.YEAR)}, $time"
        }
    }

    /**
     * The timestamp here is already in milliseconds and goes to whenText unchanged. A null item
     * gives "No backup yet".
     */
    fun lastBackup(last: LastBackupItem?, now: Long = System.currentTimeMillis(),
                   zone: TimeZone = TimeZone.getDefault()): String =
        if (last == null) "No backup yet"
        else "Last backup: ${whenText(last.at, now, zone)} · ${size(last.storedBytes)}"

    /** What the destination is called, in the words of the screen. */
    fun destinationName(d: String): String = when (d) {
        "server" -> "Q Chat storage"
        "folder" -> "Folder"
        "file" -> "Folder"

        else -> d
    }

    /**
     * One line for a backup card: when it is from, how many items it holds,
     * and the media size if there is any.
     */
    fun backupFrom(s: BackupSummary, now: Long = System.currentTimeMillis(),
                   zone: TimeZone = TimeZone.getDefault()): String = buildList {
        // createdAt is in seconds, but whenText takes milliseconds. For example, 1_000 s becomes
        // 1_000_000 ms.
        add("Backup from ${whenText(s.createdAt * 1000, now, zone)}")
        add("${count(s.records)} items")
        if (s.mediaBytes > 0) add("${size(s.mediaBytes)} media")
    }.joinToString(" · ")

    /** The status line while a backup runs. */
    fun progress(r: BackupRunState): String = when (r.stage) {
        BackupStage.Records -> "Backing up messages · ${r.percent} %"
        // Byte counts are truncated to whole MB, so anything under 1_048_576 bytes shows as 0.
        BackupStage.Media -> "Backing up · ${count(r.done / 1_048_576)} of ${count(r.total / 1_048_576)} MB"
        BackupStage.Finishing -> "Finishing…"
    }

    fun restoreProgress(stage: BackupStage, percent: Int): String = when (stage) {
        BackupStage.Records -> "Restoring messages · $percent %"
        BackupStage.Media -> "Restoring photos and videos · $percent %"
        BackupStage.Finishing -> "Finishing…"
    }

    fun restored(r: RestoreSummary): String {
        // The singular is used only for exactly 1, so zero reads "0 messages".
        fun n(v: Long, one: String, many: String) = "${count(v)} ${if (v == 1L) one else many}"
        return "Restored " + n(r.messages, "message", "messages") + ", " +
                n(r.contacts, "contact", "contacts") + " and " +
                n(r.groups, "group", "groups") + "."
    }

    /**
     * How many parts of the backup couldn't be restored.
     *
     * Says nothing when nothing was missing.
     */
    fun damaged(parts: Int): String? = when {
        // Zero or a negative count yields null, because there is nothing to report.
        parts <= 0 -> null
        parts == 1 -> "1 part of this backup was missing or damaged and couldn't be restored. Everything else is back."
        else -> "$parts parts of this backup were missing or damaged and couldn't be restored. Everything else is back."
    }

    /** Words separated by any run of whitespace. */
    fun wordCount(words: String): Int = words.trim().split(Regex("\\s+")).count { it.isNotEmpty() }
}
