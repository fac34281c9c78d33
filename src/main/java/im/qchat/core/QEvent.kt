/*
 * Defines the closed set of events the core reports, one subtype per kind of event. Kinds that
 * carry data are data classes whose fields name the peer, group, message or device concerned, and
 * kinds without data are singleton objects. Because the class is sealed, a when over a QEvent can
 * cover every subtype with no else branch.
 */
package im.qchat.core

/** An event reported by the core. */
sealed class QEvent {
    data class NewMessage(val peer: PeerId, val id: Long, val request: Boolean) : QEvent() {
        /**
         * Each empty companion object, here and on the other subtypes, gives a receiver for
         * extension members called on the type name, such as QEvent.NewMessage.something(),
         * without needing an instance.
         */
        companion object
    }
    data class MessageUpdated(val peer: PeerId, val id: Long) : QEvent() {
        companion object
    }
    data class ProfileUpdated(val peer: PeerId) : QEvent() {
        companion object
    }
    data class Reacted(
        val peer: PeerId,
        val groupId: GroupId?,
        val id: Long,
        val reactor: PeerId,
        val emoji: String,
    ) : QEvent() {
        companion object
    }
    data class Typing(val peer: PeerId, val started: Boolean) : QEvent() {
        companion object
    }
    data class PrivateNoteRead(val id: String) : QEvent() {
        companion object
    }
    data class Call(val peer: PeerId, val deviceNo: UShort, val message: CallMessage) : QEvent() {
        companion object
    }
    data class GroupUpdated(val groupId: GroupId) : QEvent() {
        companion object
    }
    data class GroupRemoved(val groupId: GroupId) : QEvent() {
        companion object
    }
    data class GroupJoined(val groupId: GroupId) : QEvent() {
        companion object
    }
    data class GroupJoinRequests(val groupId: GroupId, val count: UInt) : QEvent() {
        companion object
    }
    /**
     * Generated equals and hashCode compare linkId by array reference, not by its bytes, so two
     * answers built from separate arrays with equal contents are not equal.
     */
    data class GroupLinkAnswer(val linkId: ByteArray, val status: JoinRequestStatus) : QEvent() {
        companion object
    }
    data class GroupMessage(val groupId: GroupId, val id: Long, val request: Boolean) : QEvent() {
        companion object
    }
    data class GroupMessageUpdated(val groupId: GroupId, val id: Long) : QEvent() {
        companion object
    }
    data class GroupMessageExpired(val groupId: GroupId, val id: Long) : QEvent() {
        companion object
    }
    data class GroupTyping(val groupId: GroupId, val account: PeerId, val started: Boolean) : QEvent() {
        companion object
    }
    data class GroupCall(val event: GroupCallEvent) : QEvent() {
        companion object
    }
    data class GroupMoved(val groupId: GroupId, val to: GroupId) : QEvent() {
        companion object
    }
    data class MessageExpired(val peer: PeerId, val id: Long) : QEvent() {
        companion object
    }
    data class HistoryRequested(val deviceNo: UShort) : QEvent() {
        companion object
    }
    /**
     * Both counters are unsigned, so neither can be negative.
     */
    data class HistoryProgress(val outgoing: Boolean, val done: ULong, val total: ULong) : QEvent() {
        companion object
    }
    data class HistoryFinished(val outgoing: Boolean, val messages: ULong, val error: String?) : QEvent() {
        companion object
    }
    /**
     * Events without data are singletons, each with exactly one instance, so they can be matched
     * with is or compared with ==.
     */
    object Online : QEvent()
    object Offline : QEvent()
    data class IdentityChanged(val peer: PeerId) : QEvent() {
        companion object
    }
    object KeyTransparency : QEvent()
    object DevicesChanged : QEvent()
    object LicenceChanged : QEvent()
    object Replaced : QEvent()
    object SettingsChanged : QEvent()
    object SignedOut : QEvent()
    object TiersChanged : QEvent()

    /**
     * This companion likewise lets extension functions be called as QEvent.something().
     */
    companion object
}
