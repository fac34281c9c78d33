/*
 * Keeps one open conversation's Compose state in step with a stream of core events. Each QEvent is
 * checked against this conversation. Events about a direct peer are matched on the peer bytes.
 * Group events are matched only when isGroup is true and their group id equals those same bytes. A
 * matching event either sets a typing state directly or calls reload, passing every state holder
 * the collector was built with.
 */
package im.qchat.app.ui.chats

import androidx.compose.runtime.MutableState
import im.qchat.app.data.Core
import im.qchat.app.data.groups.GroupDetails
import im.qchat.app.ui.groups.GroupPerson
import im.qchat.app.ui.hex
import im.qchat.core.CallLogEntry
import im.qchat.core.Conversation
import im.qchat.core.ConversationId
import im.qchat.core.GroupCallEvent
import im.qchat.core.GroupCallRecord
import im.qchat.core.Message
import im.qchat.core.QEvent
import kotlinx.coroutines.flow.FlowCollector

/** Reloads the conversation on events for this peer or group, and tracks who is typing. */
internal class ConversationEventCollector<T>(
    private val peer: ByteArray,
    private val isGroup: Boolean,
    private val typingState: MutableState<Boolean>,
    private val core: Core,
    private val key: String,
    private val groupState: MutableState<GroupDetails?>,
    private val target: ConversationId,
    private val messagesState: MutableState<List<Message>>,
    private val peopleState: MutableState<Map<String, GroupPerson>>,
    private val groupCallLogState: MutableState<List<GroupCallRecord>>,
    private val convState: MutableState<Conversation?>,
    private val callLogState: MutableState<List<CallLogEntry>>,
    private val loadedState: MutableState<Boolean>,
    private val groupTypingState: MutableState<Map<String, Long>>,
) : FlowCollector<QEvent> {
    /**
     * Runs once per collected event. Ids are compared with contentEquals because == on ByteArray
     * checks identity, so two arrays with equal bytes would otherwise never match. Typing,
     * message, identity and profile events are matched on peer whether or not the conversation is
     * a group.
     */
    override suspend fun emit(e: QEvent) {
        // Online triggers a reload for any peer, with no filter. Of the group call events, only
        // Ended and Left reload. Every other event type, and every event for another peer or
        // group, falls to an empty branch and changes nothing.
        when (e) {
            is QEvent.Typing -> if (e.peer.contentEquals(peer)) typingState.value = e.started
            is QEvent.NewMessage -> if (e.peer.contentEquals(peer)) {
                // The peer's typing indicator is cleared when their message arrives, so it does
                // not stay shown if no Typing event with started false follows.
                typingState.value = false
                reload(isGroup, core, key, groupState, target, messagesState, peopleState, peer, groupCallLogState, convState, callLogState, loadedState)
            }
            is QEvent.MessageUpdated -> if (e.peer.contentEquals(peer)) reload(isGroup, core, key, groupState, target, messagesState, peopleState, peer, groupCallLogState, convState, callLogState, loadedState)
            is QEvent.MessageExpired -> if (e.peer.contentEquals(peer)) reload(isGroup, core, key, groupState, target, messagesState, peopleState, peer, groupCallLogState, convState, callLogState, loadedState)
            is QEvent.IdentityChanged -> if (e.peer.contentEquals(peer)) reload(isGroup, core, key, groupState, target, messagesState, peopleState, peer, groupCallLogState, convState, callLogState, loadedState)
            is QEvent.ProfileUpdated -> if (e.peer.contentEquals(peer)) reload(isGroup, core, key, groupState, target, messagesState, peopleState, peer, groupCallLogState, convState, callLogState, loadedState)
            is QEvent.Online -> reload(isGroup, core, key, groupState, target, messagesState, peopleState, peer, groupCallLogState, convState, callLogState, loadedState)
            is QEvent.GroupMessage -> if (isGroup && e.groupId.contentEquals(peer)) reload(isGroup, core, key, groupState, target, messagesState, peopleState, peer, groupCallLogState, convState, callLogState, loadedState)
            is QEvent.GroupMessageUpdated -> if (isGroup && e.groupId.contentEquals(peer)) reload(isGroup, core, key, groupState, target, messagesState, peopleState, peer, groupCallLogState, convState, callLogState, loadedState)
            is QEvent.GroupMessageExpired -> if (isGroup && e.groupId.contentEquals(peer)) reload(isGroup, core, key, groupState, target, messagesState, peopleState, peer, groupCallLogState, convState, callLogState, loadedState)
            is QEvent.GroupUpdated -> if (isGroup && e.groupId.contentEquals(peer)) reload(isGroup, core, key, groupState, target, messagesState, peopleState, peer, groupCallLogState, convState, callLogState, loadedState)
            is QEvent.GroupRemoved -> if (isGroup && e.groupId.contentEquals(peer)) reload(isGroup, core, key, groupState, target, messagesState, peopleState, peer, groupCallLogState, convState, callLogState, loadedState)
            is QEvent.GroupMoved -> if (isGroup && e.groupId.contentEquals(peer)) reload(isGroup, core, key, groupState, target, messagesState, peopleState, peer, groupCallLogState, convState, callLogState, loadedState)
            is QEvent.GroupCall -> if (isGroup) when (val g = e.event) {
                is GroupCallEvent.Ended -> if (g.groupId.contentEquals(peer)) reload(isGroup, core, key, groupState, target, messagesState, peopleState, peer, groupCallLogState, convState, callLogState, loadedState)
                is GroupCallEvent.Left -> if (g.groupId.contentEquals(peer)) reload(isGroup, core, key, groupState, target, messagesState, peopleState, peer, groupCallLogState, convState, callLogState, loadedState)
                else -> {}
            }
            is QEvent.GroupTyping -> if (isGroup && e.groupId.contentEquals(peer)) {
                // Typists are keyed by the hex string of their account bytes, so the stop event's
                // array finds the entry its start event made.
                val who = e.account.hex()
                // A new map is assigned instead of the old one being changed in place, which is
                // what lets the MutableState register a write. Example: {a→1000} plus a start from
                // b at 2000 gives {a→1000, b→2000}, and a later stop from a gives {b→2000}. A
                // repeated start overwrites the stored time, and a stop for an absent key leaves
                // the contents as they were.
                groupTypingState.value = if (e.started) groupTypingState.value + (who to System.currentTimeMillis())
                else groupTypingState.value - who
            }
            else -> {}
        }
    }
}
