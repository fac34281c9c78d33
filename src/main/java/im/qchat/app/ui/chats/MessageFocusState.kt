package im.qchat.app.ui.chats

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot
import im.qchat.core.Message

class MessageFocusState {
    var message by mutableStateOf<Message?>(null)
        private set

    var full by mutableStateOf(false)
        private set

    var visible by mutableStateOf(false)
        private set

    /** Bumped once per open. */
    var opened by mutableStateOf(0)
        private set

    val progress = Animatable(0f)

    internal var anchor: Rect = Rect.Zero
        private set

    /**
     * Coordinates are keyed by message id. Rows call forget when they leave, so stale layouts are
     * not kept.
     */
    private val rows = HashMap<Long, LayoutCoordinates>()
    private var afterClose: (() -> Unit)? = null

    fun track(id: Long, coordinates: LayoutCoordinates) {
        rows[id] = coordinates
    }

    fun forget(id: Long) {
        rows.remove(id)
    }

    /** Open the overlay for [m] in quick mode. */
    fun openQuick(m: Message) = open(m, full = false)

    /** Open the overlay for [m] in full mode. */
    fun openFull(m: Message) = open(m, full = true)

    private fun open(m: Message, full: Boolean) {
        // An untracked or detached row leaves nothing to anchor to, so the open is ignored.
        val c = rows[m.id]?.takeIf { it.isAttached } ?: return
        val pos = c.positionInRoot()
        anchor = Rect(pos, Offset(pos.x + c.size.width, pos.y + c.size.height))
        // A callback left pending by an earlier close runs before the new message replaces it.
        afterClose?.invoke()
        afterClose = null
        message = m
        this.full = full
        visible = true
        // This changes even when the same message reopens, so anything keyed on it restarts.
        opened++
    }

    /** Hide the overlay; [then] runs once it has closed, or at once if nothing is open. */
    fun close(then: (() -> Unit)? = null) {
        if (message == null) { then?.invoke(); return }
        afterClose = then
        visible = false
    }

    /** Unmount the message and fire the deferred action. */
    internal fun finishClose() {
        message = null
        full = false
        // The callback is cleared before it runs, so a callback that opens or closes again cannot
        // see or re-fire itself.
        val then = afterClose
        afterClose = null
        then?.invoke()
    }
}
