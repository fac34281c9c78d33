package im.qchat.app.ui.chats

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** The Chats screen's sticker panel. */
@Stable
internal class StickerPanelState {
    var open by mutableStateOf(false)
        internal set

    /** Whether the panel is in search mode. */
    internal var searching by mutableStateOf(false)

    fun close() {
        // Closing also leaves search mode, so reopening shows the normal panel.
        open = false
        searching = false
    }
}
