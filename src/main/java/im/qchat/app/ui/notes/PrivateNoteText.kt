package im.qchat.app.ui.notes

import im.qchat.app.ui.chats.clockTime

/** User-facing copy for private notes and the time conversions they need. */
object PrivateNoteText {
    /**
     * Seven days in seconds, 604,800, the same value as the "7 days" choice in EXPIRY.
     */
    val DEFAULT_TTL: UInt = 7u * 86_400u

    /** Expiry choices in seconds. */
    val EXPIRY: List<Pair<UInt, String>> = listOf(
        3_600u to "1 hour",
        86_400u to "1 day",
        604_800u to "7 days",
        2_592_000u to "30 days",
    )

    const val MAX_CHARS = 10_000
    const val PASSWORD_NOTE = "Send the password separately — say it, or use a different app. The link alone won't open the note."
    const val NO_PASSWORD_NOTE = "Anyone with the link can open the note, once. Send it only to the person it's for."
    const val EXPLAINER = "Encrypted on this device. The link works once, then the note is destroyed."
    const val RENEW = "Renew to create private notes"
    const val READ = "Your private note was read"

    /** Values from 1 up to 10^11 are taken as Unix seconds and turned into milliseconds; the rest pass through. */
    fun ms(t: Long): Long = if (t in 1..99_999_999_999L) t * 1000 else t

    /**
     * A stamp that tells you what day it is at a glance: "today", "tomorrow"
     * or "yesterday" with a time, otherwise a date with a time.
     */
    fun stamp(t: Long): String {
        // Seconds become milliseconds, so 1_700_000_000 becomes 1_700_000_000_000; a value already
        // in milliseconds passes unchanged.
        val at = ms(t)
        val c = java.util.Calendar.getInstance().apply { timeInMillis = at }
        val now = java.util.Calendar.getInstance()
        // Positive means t falls on a later calendar day than now, so 1 is tomorrow.
        val days = dayIndex(c) - dayIndex(now)
        val time = clockTime(at)
        val month = c.getDisplayName(java.util.Calendar.MONTH, java.util.Calendar.SHORT, java.util.Locale.getDefault())
        return when {
            days == 0L -> "today $time"
            days == 1L -> "tomorrow $time"
            days == -1L -> "yesterday $time"
            c.get(java.util.Calendar.YEAR) == now.get(java.util.Calendar.YEAR) ->
                "${c.get(java.util.Calendar.DAY_OF_MONTH)} $month $time"
            else -> "${c.get(java.util.Calendar.DAY_OF_MONTH)} $month ${c.get(java.util.Calendar.YEAR)} $time"
        }
    }

    /**
     * The whole-day count of a calendar, taken at local noon so the
     * time of day never decides it — only the calendar date does.
     */
    private fun dayIndex(c: java.util.Calendar): Long {
        // Work on a copy so the caller's calendar keeps its own time.
        val d = c.clone() as java.util.Calendar
        d.set(java.util.Calendar.HOUR_OF_DAY, 12)
        d.set(java.util.Calendar.MINUTE, 0)
        d.set(java.util.Calendar.SECOND, 0)
        d.set(java.util.Calendar.MILLISECOND, 0)
        // Adding the local offset counts days from local midnight rather than UTC midnight.
        val offset = d.get(java.util.Calendar.ZONE_OFFSET) + d.get(java.util.Calendar.DST_OFFSET)
        // floorDiv puts times before 1970 in the right day instead of rounding toward zero.
        return java.lang.Math.floorDiv(d.timeInMillis + offset, 86_400_000L)
    }
}
