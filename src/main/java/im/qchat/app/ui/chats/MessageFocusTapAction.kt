/*
 * Closes the focused-message overlay on the first pointer down, even one another handler already
 * consumed.
 */
package im.qchat.app.ui.chats

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal class MessageFocusTapAction(private val state: MessageFocusState) {
    suspend fun AwaitPointerEventScope.run() {
        awaitFirstDown(requireUnconsumed = false)
        state.close()
    }
}
