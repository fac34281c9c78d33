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

import kotlinx.coroutines.CoroutineScope

// The composer's send action, bound to this conversation's state.
private fun sendAction(
    scope: CoroutineScope, draft: MutableState<String>,
    editing: MutableState<Message?>, replyTo: MutableState<Message?>,
    core: Core, target: ConversationId,
    error: MutableState<String?>,
    isGroup: Boolean, key: String, group: MutableState<GroupDetails?>,
    messages: MutableState<List<Message>>, people: MutableState<Map<String, GroupPerson>>,
    peer: ByteArray, groupCallLog: MutableState<List<GroupCallRecord>>,
    conv: MutableState<Conversation?>, callLog: MutableState<List<CallLogEntry>>,
    loaded: MutableState<Boolean>,
): () -> Unit = {
    send(
        scope, draft, editing, replyTo, core, target, error,
        isGroup, key, group, messages, people, peer, groupCallLog, conv, callLog, loaded,
    )
}
