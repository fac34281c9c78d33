package im.qchat.app.data.backups

import kotlin.ranges.coerceIn

/**
 * The progress of a backup run.
 *
 * [percent] is [done] as a share of [total], kept within 0..100, and 0 while [total] is unknown.
 */
data class BackupRunState(
    val stage: BackupStage = BackupStage.Records,
    val done: Long = 0,
    val total: Long = 0,
    val finished: Boolean = false,
    val error: String? = null,
    val storedBytes: Long = 0,
) {
    /**
     * Example: done 250 of total 1000 gives 25; 1 of 3 truncates to 33; overshoot shows 100.
     */
    val percent: Int
        get() = if (total <= 0) 0 else (done * 100 / total).coerceIn(0, 100).toInt()
}
