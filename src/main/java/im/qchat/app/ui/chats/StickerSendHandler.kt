/*
 * Adapts sendSticker to the (StickerDef) -> Unit callback shape. It holds the screen's scope,
 * core, conversation target and state holders, so the sticker picker only has to supply the chosen
 * sticker. The holders are shared references, so any writes sendSticker makes to them, such as to
 * error or messages, are seen by the screen that owns them.
 */
package im.qchat.app.ui.chats

import androidx.compose.runtime.MutableState
import im.qchat.app.data.Core
import im.qchat.app.data.groups.GroupDetails
import im.qchat.app.ui.components.StickerDef
import im.qchat.app.ui.groups.GroupPerson
import im.qchat.core.CallLogEntry
import im.qchat.core.Conversation
import im.qchat.core.ConversationId
import im.qchat.core.GroupCallRecord
import im.qchat.core.Message
import kotlinx.coroutines.CoroutineScope

/** Forwards a picked sticker, together with the surrounding screen state, to [sendSticker]. */
internal class StickerSendHandler(
    private val scope: CoroutineScope, private val replyTo: MutableState<Message?>,
    private val core: Core, private val target: ConversationId, private val error: MutableState<String?>,
    private val isGroup: Boolean, private val key: String, private val group: MutableState<GroupDetails?>,
    private val messages: MutableState<List<Message>>, private val people: MutableState<Map<String, GroupPerson>>,
    private val peer: ByteArray, private val groupCallLog: MutableState<List<GroupCallRecord>>,
    private val conv: MutableState<Conversation?>, private val callLog: MutableState<List<CallLogEntry>>,
    private val loaded: MutableState<Boolean>,
) : (StickerDef) -> Unit {
    /**
     * As an override of a Unit-returning function type, sendSticker's result must be Unit. The
     * sticker goes last, and the other arguments follow sendSticker's positional parameter order.
     */
    override fun invoke(sticker: StickerDef) = sendSticker(
        scope, replyTo, core, target, error, isGroup, key, group, messages, people, peer,
        groupCallLog, conv, callLog, loaded, sticker,
    )
}
