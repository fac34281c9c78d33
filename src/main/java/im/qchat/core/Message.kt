/*
 * Holds one chat message as a mutable data class: its text, delivery status, expiry timing, edit
 * and delete flags, attachments, reactions, quote, sticker, view-once state, and optional group
 * details.
 */
package im.qchat.core

/**
 * Because this is a data class, generated equals and hashCode compare the ByteArray fields by
 * reference, not by content.
 */
data class Message(
    var id: Long,
    var peer: ByteArray,
    var author: ByteArray,
    var sentAt: ULong,
    var receivedAt: ULong,
    var kind: MessageKind,
    var body: String,
    var outgoing: Boolean,
    var status: MessageStatus,
    var expireTimer: UInt,
    var expiresAt: ULong?,
    var edited: Boolean,
    var deleted: Boolean,
    var attachments: List<Attachment>,
    var forwarded: Boolean,
    var reactions: List<Reaction>,
    var quote: Quote?,
    var sticker: Sticker?,
    var viewOnce: Boolean,
    var viewedAt: ULong?,
    var viewOnceExpired: Boolean,
    var preview: String,
    var groupId: ByteArray? = null,
    var removedByAdmin: Boolean = false,
    var system: GroupSystemEvent? = null,
) {

    companion object
}
