/*
 * Accepts a pending request from peer, then refreshes the conversation screen's state through
 * reload, whatever the outcome of the accept.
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

internal suspend fun acceptAndReload(
    core: Core, peer: ByteArray, error: MutableState<String?>, isGroup: Boolean,
    key: String, group: MutableState<GroupDetails?>, target: ConversationId,
    messages: MutableState<List<Message>>, people: MutableState<Map<String, GroupPerson>>,
    groupCallLog: MutableState<List<GroupCallRecord>>, conv: MutableState<Conversation?>,
    callLog: MutableState<List<CallLogEntry>>, loaded: MutableState<Boolean>,
) {
    // A failed accept is caught rather than thrown: its described text goes into error, and
    // execution continues.
    runCatching { core.client.accept(peer) }
        .onFailure { error.value = it.describeError() }
    // Reload runs on both success and failure, so the screen always shows the current request
    // state.
    reload(isGroup, core, key, group, target, messages, people, peer, groupCallLog, conv, callLog, loaded)
}
