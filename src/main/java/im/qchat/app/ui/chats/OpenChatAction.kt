/*
 * Wraps one conversation as a no-argument callback that passes its peer and name to onOpenChat.
 */
package im.qchat.app.ui.chats

import im.qchat.core.Conversation

class OpenChatAction (
    private val onOpenChat : (ByteArray, String?) -> Unit,
    private val c : Conversation
) : Function0<Unit> {
    override fun invoke() {
        onOpenChat(c.peer, c.name)
    }

}
