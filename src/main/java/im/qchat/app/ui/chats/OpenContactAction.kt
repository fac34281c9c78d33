/*
 * Wraps one conversation as a no-argument callback that passes only its peer to onOpenContact.
 */
package im.qchat.app.ui.chats

import im.qchat.core.Conversation

class OpenContactAction (
    private val onOpenContact : (ByteArray) -> Unit,
    private val c : Conversation
) : Function0<Unit> {
    override fun invoke() {
        onOpenContact(c.peer)
    }
}
