package im.qchat.app.ui.chats

/** How long to mute a chat; [ms] is null for no end. */
enum class MuteFor(val label: String, val ms: Long?) {
    /**
     * 60,000 ms per minute, so 3,600,000 here.
     */
    Hour("1 hour", 60L * 60_000L),
    EightHours("8 hours", 8L * 60L * 60_000L),
    Week("1 week", 7L * 24L * 60L * 60_000L),
    Always("Always", null);

    /** The deadline [now] plus this duration, or [MUTED_ALWAYS] for no end. */
    fun until(now: Long): Long {
        val ms = ms ?: return MUTED_ALWAYS
        // ms is added to now unchanged, so now must be in milliseconds.
        return now + ms
    }
}
