package im.qchat.app.ui.groups

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Holds a pending group link until a screen consumes it.
 */
object GroupLinks {
    /**
     * Null means no link is waiting; a newer link replaces an unconsumed one.
     */
    val pending = MutableStateFlow<String?>(null)

    fun open(url: String) {
        pending.value = url.trim()
    }
}
