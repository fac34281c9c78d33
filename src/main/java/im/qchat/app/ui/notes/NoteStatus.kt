package im.qchat.app.ui.notes

import im.qchat.core.PrivateNoteInfo

/** One note's shared state — exhaustive, no nulls. */
sealed interface NoteStatus {
    /** Not yet opened, still alive. */
    data object Unread : NoteStatus

    /** Opened at [at]. */
    data class Read(val at: Long) : NoteStatus

    /** Deleted. */
    data object Deleted : NoteStatus

    /** Timed out before anyone opened it. */
    data object Expired : NoteStatus

    companion object {
        fun of(n: PrivateNoteInfo, now: Long = System.currentTimeMillis()): NoteStatus {
            val readAt = n.readAt
            return when {
                // Order matters: a read note stays Read even if it is also flagged deleted or past
                // expiry, and Deleted wins over Expired.
                readAt != null -> Read(readAt)
                n.deleted -> Deleted
                // An expiry exactly equal to now already counts as expired.
                PrivateNoteText.ms(n.expiresAt) <= now -> Expired
                else -> Unread
            }
        }
    }
}
