/*
 * Reloads one conversation each time a Unit flow emits, with no filtering. Every emission leads to
 * a call to reload with the stored target, peer and state holders.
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

/** Reloads the conversation on every emission. */
internal class ConversationReloadCollector<T>(
    private val isGroup: Boolean,
    private val core: Core,
    private val key: String,
    private val groupState: MutableState<GroupDetails?>,
    private val target: ConversationId,
    private val messagesState: MutableState<List<Message>>,
    private val peopleState: MutableState<Map<String, GroupPerson>>,
    private val peer: ByteArray,
    private val groupCallLogState: MutableState<List<GroupCallRecord>>,
    private val convState: MutableState<Conversation?>,
    private val callLogState: MutableState<List<CallLogEntry>>,
    private val loadedState: MutableState<Boolean>,
) : FlowCollector<Unit> {
    /**
     * The Unit value carries no data, so only the fact that an emission happened matters. Repeated
     * signals each cause another full reload, since nothing here skips or merges them.
     */
    override suspend fun emit(it: Unit) {
        reload(isGroup, core, key, groupState, target, messagesState, peopleState, peer, groupCallLogState, convState, callLogState, loadedState)
    }
}
