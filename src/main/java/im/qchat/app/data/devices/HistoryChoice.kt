package im.qchat.app.data.devices

/** How much history to send to a new device: the last [days] days (0 = all), with or without media. */
data class HistoryChoice(
    val days: Int,
    val includeMedia: Boolean,
) {
    companion object {
        /** 30 days without media, as the link screen starts. */
        val default = HistoryChoice(30, false)
    }
}
