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

/**
 * Adds no work of its own and forwards every argument unchanged to reload, in
 * the same order as its own parameters.
 */
internal suspend fun conversationScreenReload36(
    isGroup: Boolean,
    core: Core,
    key: String,
    groupState: MutableState<GroupDetails?>,
    target: ConversationId,
    messagesState: MutableState<List<Message>>,
    peopleState: MutableState<Map<String, GroupPerson>>,
    peer: ByteArray?,
    groupCallLogState: MutableState<List<GroupCallRecord>>,
    convState: MutableState<Conversation?>,
    callLogState: MutableState<List<CallLogEntry>>,
    loadedState: MutableState<Boolean>,
) {
    // Exceptions from the reload reach the caller, because nothing here catches them.
    reload(isGroup, core, key, groupState, target, messagesState, peopleState, peer, groupCallLogState, convState, callLogState, loadedState)
}
