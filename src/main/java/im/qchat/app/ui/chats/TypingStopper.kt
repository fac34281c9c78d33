/*
 * Tells the core client that the user is no longer typing in the target conversation.
 */
package im.qchat.app.ui.chats

import im.qchat.app.data.Core
import im.qchat.core.ConversationId

/** Stops the typing indicator. */
internal class TypingStopper(
    private val core: Core,
    private val target: ConversationId,
) {
    suspend operator fun invoke() {
        // runCatching discards any failure, so a caller can invoke this without handling errors.
        runCatching { core.client.setConversationTyping(target, false) }
    }
}
