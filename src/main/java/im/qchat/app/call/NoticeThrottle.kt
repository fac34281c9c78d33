/*
 * Queues notice texts, keeps only the newest four, and hands out at most one per gapMs.
 */
package im.qchat.app.call

class NoticeThrottle(private val gapMs: Long = 1_000L) {
    private val queue = ArrayDeque<String>()
    /**
     * Halved so that nowMs minus this value cannot overflow for ordinary clock values, letting the
     * first notice show at once.
     */
    private var lastShown = Long.MIN_VALUE / 2

    fun offer(texts: List<String>) {
        queue.addAll(texts)
        while (queue.size > 4) queue.removeFirst()
    }

    fun next(nowMs: Long): String? {
        if (queue.isEmpty() || nowMs - lastShown < gapMs) return null
        lastShown = nowMs
        return queue.removeFirst()
    }

    val pending: Boolean get() = queue.isNotEmpty()
}
