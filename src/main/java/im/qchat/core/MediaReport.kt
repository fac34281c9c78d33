package im.qchat.core

/** What the media engine reports back about a group call. */
sealed class MediaReport {
    object Connected : MediaReport()

    object Disconnected : MediaReport()

    data class LeafActive(val leaf: UInt) : MediaReport() {
        companion object
    }

    data class LeafGone(val leaf: UInt) : MediaReport() {
        companion object
    }

    companion object
}
