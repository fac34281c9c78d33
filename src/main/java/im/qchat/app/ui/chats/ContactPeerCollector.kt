/*
 * Listens to core events and reloads one contact whenever an event concerns that peer. Only five
 * event kinds carry a peer key; any other event is ignored. A match calls loadContact, which
 * writes into the shared contact, timer and media states.
 */
package im.qchat.app.ui.chats

import im.qchat.app.data.Core
import im.qchat.core.Attachment
import im.qchat.core.Conversation
import im.qchat.core.QEvent

internal class ContactPeerCollector(
    private val peer: ByteArray,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val core: Core,
    private val contact: androidx.compose.runtime.MutableState<Conversation?>,
    private val timer: androidx.compose.runtime.MutableState<UInt?>,
    private val media: androidx.compose.runtime.MutableState<List<Attachment>>,
) : kotlinx.coroutines.flow.FlowCollector<QEvent> {
    override suspend fun emit(ev: QEvent) {
        val evPeer = when (ev) {
            is QEvent.NewMessage -> ev.peer
            is QEvent.MessageUpdated -> ev.peer
            is QEvent.MessageExpired -> ev.peer
            is QEvent.IdentityChanged -> ev.peer
            is QEvent.ProfileUpdated -> ev.peer
            else -> null
        }
        // Byte arrays need contentEquals, because == would only match the very same array
        // instance.
        if (evPeer != null && evPeer.contentEquals(peer)) {
            loadContact(scope, core, peer, contact, timer, media)
            // Keeps the previous timer value when no contact is loaded.
            timer.value = contact.value?.expireTimer ?: timer.value
        }
    }
}
