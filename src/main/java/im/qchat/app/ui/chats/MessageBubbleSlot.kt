package im.qchat.app.ui.chats

import androidx.compose.runtime.Composable
import im.qchat.core.Message

/** Renders one message bubble with no-op callbacks; sender names are resolved only in groups. */
internal class MessageBubbleSlot(
    private val title: String, private val isGroup: Boolean,
    private val nameOf: (ByteArray) -> String,
) : @Composable (Message) -> Unit {
    /**
     * showSender is always false. nameOf reaches the bubble only in groups, and is null otherwise.
     * Media, voice and reaction taps do nothing here.
     */
    @Composable
    override fun invoke(m: Message) = MessageBubbleBody(
        m = m, title = title, showSender = false, nameOf = if (isGroup) nameOf else null,
        onMediaClick = {}, onVoiceToggle = {}, onToggleReaction = {},
    )
}
