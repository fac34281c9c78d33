package im.qchat.app.notify

import im.qchat.app.ui.hex
import im.qchat.app.ui.unhex
import im.qchat.core.ConversationId

/** A conversation addressed from a notification or intent, which carries only the chat's key. */
data class NotifyChat(val key: String, val group: Boolean) {
    /**
     * Decoded on every access, and the kind is taken from the flag rather than the key length.
     */
    val id: ConversationId
        get() = if (group) ConversationId.Group(key.unhex()) else ConversationId.Peer(key.unhex())

    companion object {
        // These set the flag explicitly from raw id bytes, while of() infers it from length.
        fun peer(id: ByteArray) = NotifyChat(id.hex(), false)
        fun group(id: ByteArray) = NotifyChat(id.hex(), true)

        /** A key of 64 hex characters names a group; any other length names a peer. */
        fun of(key: String) = NotifyChat(key, key.length == 64)
    }
}
