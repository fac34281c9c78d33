/*
 * Handles a tap on a reaction chip under a message. It forwards the tap to react together with the
 * message and all the conversation state holders, which react needs for its work. The scope is
 * passed on to react, so any asynchronous work happens there rather than in this callback.
 */
package im.qchat.app.ui.chats

import androidx.compose.runtime.MutableState
import im.qchat.app.data.Core
import im.qchat.app.data.groups.GroupDetails
import im.qchat.app.ui.components.ReactionChip
import im.qchat.app.ui.groups.GroupPerson
import im.qchat.core.CallLogEntry
import im.qchat.core.Conversation
import im.qchat.core.ConversationId
import im.qchat.core.GroupCallRecord
import im.qchat.core.Message
import kotlinx.coroutines.CoroutineScope

internal class ReactionHandler(
    private val scope: CoroutineScope,
    private val core: Core,
    private val errorState: MutableState<String?>,
    private val isGroup: Boolean,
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
    private val message: Message,
) : (ReactionChip) -> Unit {
    override fun invoke(r: ReactionChip) {
        // For a chip the user already placed (r.mine true), react receives null instead of an
        // emoji. For any other chip it receives that chip's emoji, so tapping someone else's
        // reaction sends the same emoji.
        react(
            scope, core, errorState, isGroup, key, groupState, target,
            messagesState, peopleState, peer, groupCallLogState, convState,
            callLogState, loadedState, message, if (r.mine) null else r.emoji,
        )
    }
}
