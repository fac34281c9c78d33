package im.qchat.app.ui.chats

import im.qchat.core.CallLogEntry
import im.qchat.core.GroupCallRecord
import im.qchat.core.Message

// A row in the conversation flow: the identity marker, an intro note, message
// bubbles, call records, day separators, or the typing indicator.
internal sealed interface ConvRow {
    data class Msg(val m: Message, val showSender: Boolean = false) : ConvRow // bubble (+ sender name)
    data class Call(val c: CallLogEntry) : ConvRow         // call record
    data class GroupCall(val r: GroupCallRecord) : ConvRow // group-call record
    /**
     * Day keys come from the caller and must not clash with any other row's key.
     */
    data class Day(val label: String, override val key: Any) : ConvRow
    data object Identity : ConvRow
    data object Intro : ConvRow
    data object Typing : ConvRow
    /**
     * Prefixes keep call and group-call ids apart from each other and from message ids, so keys
     * stay unique.
     */
    val key: Any
        get() = when (this) {
            is Msg -> m.id
            is Call -> "call-${c.id}"
            is GroupCall -> "gcall-${r.id}"
            is Day -> key
            Identity -> "identity"
            Intro -> "intro"
            Typing -> "typing"
        }
}
