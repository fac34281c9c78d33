/*
 * Reloads one conversation when a stream of string keys names it. Each emitted string is compared
 * with the key given at construction. On a match, reload is called with the target, the peer and
 * the state holders this collector holds. Keys for other conversations are ignored.
 */
package im.qchat.app.ui.chats

import androidx.compose.runtime.MutableState
import im.qchat.app.data.Core
import im.qchat.app.data.groups.GroupDetails
import im.qchat.app.ui.groups.GroupPerson
import im.qchat.core.CallLogEntry
import im.qchat.core.Conversation
import im.qchat.core.ConversationId
import im.qchat.core.GroupCallRecord
import im.qchat.core.Message
import kotlinx.coroutines.flow.FlowCollector

/** Reloads the conversation when the emitted key is this conversation's key. */
internal class ConversationKeyCollector<T>(
    private val key: String,
    private val isGroup: Boolean,
    private val core: Core,
    private val groupState: MutableState<GroupDetails?>,
    private val target: ConversationId,
    private val messagesState: MutableState<List<Message>>,
    private val peopleState: MutableState<Map<String, GroupPerson>>,
    private val peer: ByteArray,
    private val groupCallLogState: MutableState<List<GroupCallRecord>>,
    private val convState: MutableState<Conversation?>,
    private val callLogState: MutableState<List<CallLogEntry>>,
    private val loadedState: MutableState<Boolean>,
) : FlowCollector<String> {
    override suspend fun emit(it: String) {
        // String == compares content, so an equal key built elsewhere still matches. Any other
        // value passes through without effect, and the same key emitted twice reloads twice.
        if (it == key) {
            reload(isGroup, core, key, groupState, target, messagesState, peopleState, peer, groupCallLogState, convState, callLogState, loadedState)
        }
    }
}
