/*
 * Accepts a peer's changed identity through the core client, then refreshes the conversation
 * screen. It does this by passing every state holder it was given to reload. It is a suspend
 * callable, so it must run in a coroutine, as IdentityChangeLauncher does. A failed accept is
 * shown through errorState and does not stop the refresh.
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

internal class IdentityChangeAccepter(
    private val core: Core,
    private val peer: ByteArray,
    private val errorState: MutableState<String?>,
    private val isGroup: Boolean,
    private val key: String,
    private val groupState: MutableState<GroupDetails?>,
    private val target: ConversationId,
    private val messagesState: MutableState<List<Message>>,
    private val peopleState: MutableState<Map<String, GroupPerson>>,
    private val groupCallLogState: MutableState<List<GroupCallRecord>>,
    private val convState: MutableState<Conversation?>,
    private val callLogState: MutableState<List<CallLogEntry>>,
    private val loadedState: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // runCatching stores a failure as a description in errorState instead of throwing. Because
        // of this, the reload below runs whether or not the accept succeeded.
        runCatching { core.client.acceptIdentityChange(peer) }
            .onFailure { errorState.value = it.describeError() }
        // The reload runs after the accept call returns, so the reloaded state reflects the client
        // after the accept attempt. Note that the argument order differs from the constructor:
        // peer comes after peopleState.
        reload(
            isGroup, core, key, groupState, target, messagesState,
            peopleState, peer, groupCallLogState, convState, callLogState,
            loadedState,
        )
    }
}
