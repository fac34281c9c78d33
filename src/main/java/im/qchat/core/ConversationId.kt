package im.qchat.core

/**
 * The conversation a message belongs to.
 *
 * A 1:1 DM is keyed by the peer account (`Peer`); a group is keyed by the group
 * id (`Group`).
 */
sealed class ConversationId {
    companion object
    /**
     * Generated equality sees array references, so two ids with equal bytes are unequal.
     */
    data class Peer(val accountId: ByteArray) : ConversationId() {
        companion object
    }
    data class Group(val groupId: ByteArray) : ConversationId() {
        companion object
    }
}
