package im.qchat.app.data.groups

import im.qchat.core.QException
import kotlinx.coroutines.flow.Flow

/** The invite-link and join-request entry points. */
interface InviteLinksRepository {
    /** Emits when join requests change. */
    val requestChanges: Flow<String>

    /** Resolve an invite URL to a preview, including the caller's own ask state. */
    @Throws(QException::class)
    suspend fun preview(url: String): LinkPreview

    /** Re-read a link's ask state by URL. */
    @Throws(QException::class)
    suspend fun status(url: String): AskState

    /** Ask to join through an invite URL. */
    @Throws(QException::class)
    suspend fun ask(url: String)

    /** The group's current link. */
    @Throws(QException::class)
    suspend fun link(groupId: String): InviteLink?

    /** Turn the link on or off. */
    suspend fun setLink(groupId: String, on: Boolean): InviteLink?

    /** Replace the link with a new one. */
    suspend fun resetLink(groupId: String): InviteLink?

    /** The waiting join requests. */
    @Throws(QException::class)
    suspend fun requests(groupId: String): List<JoinRequester>

    /** Approve or decline one asker; returns those who couldn't be added. */
    @Throws(QException::class)
    suspend fun answer(groupId: String, accountId: String, approve: Boolean): List<NotAddedMember>

    /** Whether the text is an invite link. */
    fun isLink(text: String): Boolean
}
