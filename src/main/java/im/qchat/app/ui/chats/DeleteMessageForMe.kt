/*
 * Asks the client to delete one message for this user only, then refreshes the chat screen's
 * state. A failure is caught and written as text to the error state, and the screen is still
 * reloaded with the same identifiers and state holders.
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

internal suspend fun deleteMessageForMe(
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
    // Only the message id is sent. A successful call leaves the error state as it was.
    runCatching { core.client.deleteForMe(message.id) }.onFailure { error.value = it.describeError() }
    // Reloads even when the delete failed.
    reload(
        isGroup = isGroup, core = core, key = key, group = group, target = target, messages = messages,
        people = people, peer = peer, groupCallLog = groupCallLog, conv = conv, callLog = callLog, loaded = loaded,
    )
}
