/*
 * Turns the suspend IdentityChangeAccepter into a plain () -> Unit callback that a UI click
 * handler can call directly. Each call starts the accept-then-reload sequence in the supplied
 * coroutine scope. It holds the same state holders as the accepter and hands them through
 * unchanged.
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class IdentityChangeLauncher(
    private val scope: CoroutineScope,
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
) : () -> Unit {
    override fun invoke() {
        // Each invoke launches a separate coroutine, so repeated taps start independent
        // accept-and-reload runs that may overlap. All of them are cancelled along with scope.
        scope.launch {
            // A new accepter is built for every launch from the same captured state holders, so no
            // state is kept between taps.
            IdentityChangeAccepter(
                core, peer, errorState, isGroup, key, groupState, target,
                messagesState, peopleState, groupCallLogState, convState,
                callLogState, loadedState,
            ).invoke()
        }
    }
}
