package im.qchat.core

/** Receives the core's events; see QClient.start. */
interface EventListener {

    fun onEvent(event: QEvent)

    companion object
}
