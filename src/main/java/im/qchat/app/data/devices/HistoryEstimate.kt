package im.qchat.app.data.devices

/** What a history choice would send. */
data class HistoryEstimate(
    val conversations: Long,
    val messages: Long,
    val mediaBytes: Long,
)
