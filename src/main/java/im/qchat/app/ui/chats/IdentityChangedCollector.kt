/*
 * Watches the event stream for identity-key changes that concern one peer. On each such event it
 * reruns the shared load routine, passing it the same contact, safety number and error states that
 * the screen observes.
 */
package im.qchat.app.ui.chats

import androidx.compose.runtime.MutableState
import im.qchat.app.data.Core
import im.qchat.core.Conversation
import im.qchat.core.QEvent
import im.qchat.core.SafetyNumber
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * Reloads the contact and safety number when this peer's identity key changes.
 */
internal class IdentityChangedCollector(
    private val peer: ByteArray,
    private val scope: CoroutineScope,
    private val core: Core,
    private val contact: MutableState<Conversation?>,
    private val safety: MutableState<SafetyNumber?>,
    private val loadError: MutableState<String?>,
) : FlowCollector<QEvent> {
    override suspend fun emit(value: QEvent) {
        // Peer keys are compared by content because ByteArray equality checks identity; other
        // event types and other peers are ignored.
        if (value is QEvent.IdentityChanged && value.peer.contentEquals(peer)) {
            load(scope, core, peer, contact, safety, loadError)
        }
    }
}
