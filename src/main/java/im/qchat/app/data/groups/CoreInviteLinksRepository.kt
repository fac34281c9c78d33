/*
 * Adapts the core client's group invite-link and join-request calls to the app's
 * InviteLinksRepository. Hex string ids are turned into bytes with unhex before each call, and
 * byte ids in results are turned back with hex. Core results become app types such as InviteLink,
 * JoinRequester and LinkPreview. Change notices come from core events passed through
 * JoinRequestChanges.
 */
package im.qchat.app.data.groups

import im.qchat.app.data.Core
import im.qchat.app.ui.hex
import im.qchat.app.ui.unhex
import im.qchat.core.isGroupLink

import kotlinx.coroutines.flow.Flow

class CoreInviteLinksRepository(private val core: Core) : InviteLinksRepository {
    /**
     * Because this is a getter, each call uses whatever client core holds at that moment.
     */
    private val client get() = core.client

    override suspend fun link(groupId: String) =
        client.groupInviteLink(groupId.unhex())?.let { InviteLink(it.url, it.webUrl) }

    /** Turned off, the group has no link: none comes back, whatever the core's answer names. */
    override suspend fun setLink(groupId: String, on: Boolean) =
        client.setGroupInviteLink(groupId.unhex(), on).takeIf { on }?.let { InviteLink(it.url, it.webUrl) }

    override suspend fun resetLink(groupId: String): InviteLink? =
        client.resetGroupInviteLink(groupId.unhex())?.let { InviteLink(it.url, it.webUrl) }

    override suspend fun requests(groupId: String): List<JoinRequester> {
        val pending = client.groupJoinRequests(groupId.unhex())
        // Returning early skips the profile lookup when no requests are pending.
        if (pending.isEmpty()) return emptyList()
        // Resolve the requesters' names; fall back to the raw accounts.
        val profiles = runCatching { client.profiles(pending.map { it.accountId }) }.getOrElse { emptyList() }
        return pending.map { request ->
            val profile = profiles.firstOrNull { it.accountId.contentEquals(request.accountId) }
            JoinRequester(request.accountId.hex(), profile?.name, profile?.displayName, profile?.avatarPath, request.receivedAt.toLong())
        }
    }

    /**
     * core.groups is cast to CoreGroupsRepository so that its toApp extension can convert each
     * result of answering.
     */
    override suspend fun answer(groupId: String, accountId: String, approve: Boolean) =
        (core.groups as CoreGroupsRepository)
            .let { groups ->
                client.answerJoinRequest(groupId.unhex(), accountId.unhex(), approve)
                    .map { groups.run { it.toApp() } }
            }

    override suspend fun preview(url: String) =
        client.previewGroupLink(url).let {
            LinkPreview(it.title, it.memberCount.toInt(), it.photoPath, it.status.toApp(), it.groupId?.hex())
        }

    override suspend fun ask(url: String) = client.requestToJoinGroup(url)

    override suspend fun status(url: String) = client.joinRequestStatus(url).toApp()

    override fun isLink(text: String) = isGroupLink(text)

    override val requestChanges: Flow<String> = JoinRequestChanges(core.events)
}
