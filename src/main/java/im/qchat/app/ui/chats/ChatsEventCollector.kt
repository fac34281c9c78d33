package im.qchat.app.ui.chats

import androidx.compose.runtime.MutableState
import im.qchat.app.data.Core
import im.qchat.app.ui.groups.GroupRowItem
import im.qchat.core.Conversation
import im.qchat.core.QEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/** Reloads the chat + group lists on every core event except calls, presence
 *  changes and group typing. A failed load (null) keeps the current list. */
class ChatsEventCollector(
    private val scope: CoroutineScope,
    private val core: Core,
    private val chats: MutableState<List<Conversation>>,
    private val groups: MutableState<List<GroupRowItem>>,
) : FlowCollector<QEvent> {
    /**
     * Calls, presence changes and group typing are dropped; every other event reloads both lists.
     */
    override suspend fun emit(value: QEvent) {
        when (value) {
            is QEvent.Call, is QEvent.Online, is QEvent.Offline, is QEvent.GroupTyping -> return
            else -> {
                // A null load keeps the previous list, so a failed fetch never empties the screen.
                chats.value = loadChats(scope, core) ?: chats.value
                // Groups reload after chats, with the same fallback on null.
                groups.value = loadGroups(scope, core) ?: groups.value
            }
        }
    }
}
