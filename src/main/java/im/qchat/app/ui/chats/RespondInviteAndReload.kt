/*
 * Answers the group invite identified by key, and leaves the screen unless the answer was Join. It
 * then refreshes the conversation state whether or not the answer succeeded.
 */
package im.qchat.app.ui.chats

import androidx.compose.runtime.MutableState

import im.qchat.app.data.Core
import im.qchat.app.data.groups.GroupDetails
import im.qchat.app.data.groups.GroupInviteAction
import im.qchat.app.ui.groups.GroupPerson
import im.qchat.core.CallLogEntry
import im.qchat.core.Conversation
import im.qchat.core.ConversationId
import im.qchat.core.GroupCallRecord
import im.qchat.core.Message

internal suspend fun respondInviteAndReload(
    core: Core, key: String, action: GroupInviteAction, onBack: () -> Unit,
    error: MutableState<String?>, isGroup: Boolean, group: MutableState<GroupDetails?>,
    target: ConversationId, messages: MutableState<List<Message>>,
    people: MutableState<Map<String, GroupPerson>>, peer: ByteArray,
    groupCallLog: MutableState<List<GroupCallRecord>>, conv: MutableState<Conversation?>,
    callLog: MutableState<List<CallLogEntry>>, loaded: MutableState<Boolean>,
) {
    // On success, any action other than Join calls onBack, so a Join keeps this screen open.
    // Failures are caught and recorded in error instead of being thrown.
    runCatching { core.groups.respondInvite(key, action) }
        .onSuccess { if (action != GroupInviteAction.Join) onBack() }
        .onFailure { error.value = it.describeError() }
    // Reload runs even after onBack or a failure, so the state reflects whatever the response
    // changed.
    reload(isGroup, core, key, group, target, messages, people, peer, groupCallLog, conv, callLog, loaded)
}
