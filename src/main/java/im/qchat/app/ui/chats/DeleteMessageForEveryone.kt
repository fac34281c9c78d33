/*
 * Asks the client to delete one message for all participants, then refreshes the chat screen's
 * state. A failed delete does not stop the refresh, because the error is caught and turned into
 * text for the error state.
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

internal suspend fun deleteMessageForEveryone(
    core: Core,
    message: Message,
    error: MutableState<String?>,
    isGroup: Boolean,
    key: String,
    group: MutableState<GroupDetails?>,
    target: ConversationId,
    messages: MutableState<List<Message>>,
    people: MutableState<Map<String, GroupPerson>>,
    peer: ByteArray,
    groupCallLog: MutableState<List<GroupCallRecord>>,
    conv: MutableState<Conversation?>,
    callLog: MutableState<List<CallLogEntry>>,
    loaded: MutableState<Boolean>,
) {
    // Only the message id is sent. On success the error state is not touched, so any earlier error
    // text stays.
    runCatching { core.client.deleteForEveryone(message.id) }
        .onFailure { error.value = it.describeError() }
    // Runs after success and failure alike, handing on every state holder unchanged.
    reload(
        isGroup = isGroup, core = core, key = key, group = group, target = target, messages = messages,
        people = people, peer = peer, groupCallLog = groupCallLog, conv = conv, callLog = callLog, loaded = loaded,
    )
}
