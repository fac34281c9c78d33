/*
 * Builds a callback that puts the composer into reply mode for the given message.
 */
package im.qchat.app.ui.chats

import androidx.compose.runtime.MutableState
import im.qchat.core.Message

/** Reply to this message. */
internal class ReplyToMessageAction(
    private val message: Message,
    private val editingState: MutableState<Message?>,
    private val replyToState: MutableState<Message?>,
) : () -> Unit {
    override fun invoke() {
        // Clearing editing first means that after this runs, only the reply target is set, never
        // both it and an edit.
        editingState.value = null
        replyToState.value = message
    }
}
