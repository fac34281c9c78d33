package im.qchat.app.ui.settings

import im.qchat.app.data.devices.DeviceAllowance
import im.qchat.app.data.devices.HistoryChoice
import im.qchat.app.data.devices.HistoryEstimate
import im.qchat.app.data.devices.HistoryProgress
import java.util.Locale

/** Copy for the devices screen. */
object DevicesText {
    /**
     * Milliseconds per day. Dividing epoch times by this gives UTC day numbers.
     */
    private const val DAY = 86_400_000L

    /** Shown when this is the last phone holding the account key. */
    const val LAST_PHONE =
        "This is your last phone. Link another phone first, or delete your account " +
            "in Settings → Account → Delete account."

    /** The warning the same sheet carries when it will log out the device asking. */
    const val UNLINK_SELF =
        "This device will be signed out and its chats deleted from it. " +
            "Your other devices keep everything."

    /**
     * How far back to transfer, in days, and the label the picker shows for
     * it. Zero means everything; null means no transfer.
     */
    val historyOptions: List<Pair<Int?, String>> = listOf(
        30 to "Last 30 days",
        365 to "Last year",
        0 to "Everything",
        null to "Don't transfer",
    )

    /**
     * Human activity line from a millisecond timestamp, compared by whole
     * days against [now].
     */
    fun lastActive(at: Long?, now: Long = System.currentTimeMillis()): String {
        // A timestamp of zero or below is treated as never recorded.
        if (at == null || at <= 0L) return "Last active unknown"
        // Counts calendar days in UTC, not elapsed time, so 23:00 to 01:00 the next day is one
        // day.
        val days = (now / DAY) - (at / DAY)
        return when {
            days <= 0L -> "Active today"
            days == 1L -> "Active yesterday"
            days < 30L -> "Active $days days ago"
            // Months are 30-day blocks: 45 days gives "1 month" and 364 days gives "12 months".
            days < 365L -> "Active ${days / 30} month${if (days / 30 == 1L) "" else "s"} ago"
            else -> "Active over a year ago"
        }
    }

    /** The cap, said plainly. */
    fun allowance(a: DeviceAllowance): String =
        "${a.used} of ${a.max} device${if (a.max == 1) "" else "s"}"

    /**
     * The tier the cap came from, title-cased, or null when there is none
     * or it is the free tier.
     */
    fun tierName(tier: String?): String? {
        val t = tier?.lowercase()
        // The free tier returns null like a missing tier, so callers treat both the same.
        return if (t.isNullOrEmpty() || t == "free") null
            else t.replaceFirstChar { it.uppercase() }
    }

    /** The licence line under the count: "On Pro", or why there is none. */
    fun onTier(tier: String?): String =
        tierName(tier)?.let { "On $it" } ?: "Licence expired"

    /** Why the add button is dark, tied to a thing the reader can do. */
    fun limitReached(a: DeviceAllowance): String {
        val count = "${a.max} device${if (a.max == 1) "" else "s"}"
        return when (val tier = tierName(a.tier)) {
            null -> "You've reached $count and your licence has expired. Remove one or renew."
            else -> "You've reached $count on $tier. Remove one or upgrade."
        }
    }

    /** A byte count in the largest unit that keeps it short. Not a progress figure. */
    fun size(bytes: Long): String = when {
        // Units are binary: 1,610,612,736 bytes reads "about 1.5 GB".
        bytes >= 1L shl 30 -> "about %.1f GB".format(Locale.US, bytes / (1L shl 30).toDouble())
        // 5,000,000 bytes is 4.77 binary megabytes and rounds to "about 5 MB".
        bytes >= 1L shl 20 -> "about %.0f MB".format(Locale.US, bytes / (1L shl 20).toDouble())
        // Zero and negative counts fall through to "nothing".
        bytes > 0 -> "under 1 MB"
        else -> "nothing"
    }

    /** What the wire estimate means in terms a person acts on. */
    fun estimate(e: HistoryEstimate, choice: HistoryChoice): String {
        // Locale.US fixes the grouping separator, so 12345 always reads 12,345.
        val msgs = "%,d".format(Locale.US, e.messages)
        val base = "About $msgs message${if (e.messages == 1L) "" else "s"} " +
            "in ${e.conversations} chat${if (e.conversations == 1L) "" else "s"}"
        return if (choice.includeMedia) "$base, photos and files ${size(e.mediaBytes)}" else base
    }

    /**
     * One line for the banner: a percentage while running, then either done
     * or how it stopped.
     */
    fun banner(p: HistoryProgress): String = when {
        // The error check comes first because a finished transfer can also carry an error.
        p.finished && p.error != null ->
            if (p.outgoing) "History transfer stopped: ${p.error}"
            else "History transfer stopped: ${p.error}"
        p.finished ->
            if (p.outgoing) "History sent (${p.messages} messages)"
            else "History transferred (${p.messages} messages)"
        p.outgoing -> "Sending history… ${p.percent} %"
        else -> "Transferring history… ${p.percent} %"
    }

    /** The confirmation line for removing someone else's device. */
    fun removeConfirm(name: String): String =
        "Remove $name? It will be signed out and lose access to all chats and groups."
}
