package im.qchat.app.data.devices

/**
 * A history transfer between devices, sent ([outgoing]) or received.
 *
 * [percent] is [done] as a share of [total], kept within 0..100, and 0 while [total] is unknown.
 */
data class HistoryProgress(
    val outgoing: Boolean,
    val done: Long,
    val total: Long,
    val finished: Boolean = false,
    val messages: Long? = null,
    val error: String? = null,
    val cancelled: Boolean = false,
) {
    val percent: Int
        get() = if (total <= 0) 0 else (done * 100 / total).coerceIn(0, 100).toInt()
}
