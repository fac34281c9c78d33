/*
 * Bridges the core chat client to the app's GroupsRepository by converting hex-string ids to bytes
 * with unhex, calling the client, and mapping core records back to app types with hex ids. The
 * changes flow reduces the core event stream to the id of each group a group event touched, so a
 * caller can refetch with group(). group() and readBy() each combine several client reads into one
 * answer, and deleteChat runs its client calls in a fixed order. Private and companion extension
 * functions do every enum, settings and system-event conversion in both directions.
 */
package im.qchat.app.data.groups

import im.qchat.app.data.Core
import im.qchat.app.ui.hex
import im.qchat.app.ui.unhex
import im.qchat.core.ChatState
import im.qchat.core.ConversationId
import im.qchat.core.GroupInfo
import im.qchat.core.GroupProblem
import im.qchat.core.GroupRequestAction
import im.qchat.core.GroupState
import im.qchat.core.GroupSystemEvent
import im.qchat.core.NewGroup
import im.qchat.core.QEvent
import im.qchat.core.GroupRole as CoreGroupRole
import im.qchat.core.NotAddedReason as CoreNotAddedReason

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.mapNotNull

/**
 * Keeps no state of its own; every method reads core.client at call time.
 */
class CoreGroupsRepository(private val core: Core) : GroupsRepository {

    /**
     * A getter, so each use reads core.client again rather than keeping the first client it saw.
     */
    private val client get() = core.client
    /**
     * Null when the client has no account; recomputed on every read and used by toDetails to mark
     * the local member.
     */
    private val myId: String? get() = client.account()?.accountId?.hex()

    /**
     * Only the four group events pass, and each one emits its group id as hex; all other events
     * map to null and mapNotNull drops them, so repeated events for one group emit that id again.
     */
    override val changes: Flow<String> = core.events.mapNotNull { e ->
        when (e) {
            is QEvent.GroupJoined -> e.groupId.hex()
            is QEvent.GroupUpdated -> e.groupId.hex()
            is QEvent.GroupRemoved -> e.groupId.hex()
            is QEvent.GroupMoved -> e.groupId.hex()
            else -> null
        }
    }

    /**
     * Offers only accepted, unblocked conversations whose identity has not changed and that have a
     * name, sorted case-insensitively by display name, then username, then the empty string. For
     * example, display names "bob" and "Alice" sort as alice, bob.
     */
    override suspend fun contacts(): List<GroupContact> =
        client.conversations()
            .filter { it.accepted && !it.blocked && !it.identityChanged && it.name != null }
            .map { GroupContact(it.peer.hex(), it.name, it.displayName, it.avatarPath, it.badge, it.official) }
            .sortedBy { (it.displayName ?: it.username ?: "").lowercase() }

    /**
     * A failing license call yields a null tier, and capForTier then decides the cap for null.
     */
    override suspend fun myMemberCap(): Int =
        GroupLimits.capForTier(runCatching { client.license().tier }.getOrNull())

    override suspend fun createGroup(
        title: String,
        description: String,
        photoPath: String?,
        settings: GroupSettings,
        members: List<String>,
    ): CreatedGroup {
        val created = client.createGroup(
            NewGroup(
                title = title,
                description = description,
                avatarPath = photoPath,
                settings = settings.toCore(),
                members = members.map { it.unhex() },
            )
        )
        // The id comes from the group the core created, and each not-added member keeps its reason
        // and retry flag.
        return CreatedGroup(
            id = created.group.groupId.hex(),
            notAdded = created.notAdded.map { it.toApp() },
        )
    }

    override suspend fun group(id: String): GroupDetails? {
        // An unknown group returns null before the chat list is read.
        val info = client.group(id.unhex()) ?: return null
        // Finds the group's chat-list entry by comparing group id bytes by content; a throwing
        // chatList, no matching entry or a null mutedUntil all give 0.
        val mutedUntil = runCatching {
            client.chatList().firstOrNull { item ->
                (item.id as? ConversationId.Group)?.groupId?.contentEquals(info.groupId) == true
            }?.mutedUntil
        }.getOrNull() ?: 0uL
        return info.toDetails(mutedUntil)
    }

    override suspend fun addMembers(id: String, accounts: List<String>): List<NotAddedMember> =
        client.addGroupMembers(id.unhex(), accounts.map { it.unhex() }).map { it.toApp() }

    override suspend fun retryPending(id: String): List<NotAddedMember> =
        client.retryPendingMembers(id.unhex()).map { it.toApp() }

    override suspend fun removeMember(id: String, account: String) {
        // A single removal goes through the batch call as a one-element list.
        client.removeGroupMembers(id.unhex(), listOf(account.unhex()))
    }

    override suspend fun setAdmin(id: String, account: String, admin: Boolean) {
        client.setGroupAdmin(id.unhex(), account.unhex(), admin)
    }

    override suspend fun editInfo(id: String, title: String?, description: String?) {
        client.editGroupInfo(id.unhex(), title, description)
    }

    override suspend fun setPhoto(id: String, photoPath: String?) {
        client.setGroupPhoto(id.unhex(), photoPath)
    }

    override suspend fun setSettings(id: String, settings: GroupSettings) {
        client.setGroupSettings(id.unhex(), settings.toCore())
    }

    override suspend fun setMuted(id: String, untilMs: ULong) {
        client.setConversationMuted(ConversationId.Group(id.unhex()), untilMs)
    }

    override suspend fun leave(id: String) {
        client.leaveGroup(id.unhex())
    }

    override suspend fun deleteChat(id: String) {
        // Reads the group state first, because DELETE is sent only when the group is ACTIVE; a
        // missing group skips that step.
        val gid = id.unhex()
        val info = client.group(gid)
        if (info?.state == GroupState.ACTIVE) {
            // An active group is answered with DELETE before the local chat is cleared.
            client.respondGroupRequest(gid, GroupRequestAction.DELETE)
        }
        val convo = ConversationId.Group(gid)
        // Each message is deleted on its own and failures are swallowed, so one failing delete
        // does not stop the rest; only the DELETE response and the listing call can throw out of
        // this method.
        client.conversationMessages(convo, DELETE_WINDOW).forEach {
            runCatching { client.deleteForMe(it.id) }
        }
        // Runs last, after the messages are gone; a failure here is ignored.
        runCatching { client.setChatState(convo, ChatState(false, true, false, "")) }
    }

    override suspend fun repair(id: String): String {
        // The id is taken from the repair result, not from the argument; with no result the
        // group keeps its id.
        val result = client.repairGroup(id.unhex(), emptyList())
        return result?.groupId?.hex() ?: id
    }

    /**
     * Receipts are looked up by message id alone, while the roster comes from the group id.
     */
    override suspend fun readBy(groupId: String, messageId: Long): GroupReadBy {
        val r = client.groupReceipts(messageId)
        // Mute state is not needed here, so 0 is passed; an unknown group gives an empty roster,
        // which makes every reader a stranger.
        val roster = client.group(groupId.unhex())?.toDetails(0uL)?.members ?: emptyList()
        val strangers = r.readers.any { reader -> roster.none { it.accountId == reader.accountId.hex() } }
        // One profiles call for all readers, made only when at least one reader is missing from
        // the roster; a failure leaves the fetched list empty.
        val fetched = if (strangers) runCatching { client.profiles(r.readers.map { it.accountId }) }.getOrDefault(emptyList()) else emptyList()
        val merged = r.readers.map { reader ->
            val hex = reader.accountId.hex()
            // A reader resolves to the roster entry first, then a fetched profile, then a member
            // with only the hex id. For example, readers A in the roster and B not fetched become
            // A's full entry and a bare entry for B.
            val known = roster.firstOrNull { it.accountId == hex }
                ?: fetched.firstOrNull { it.accountId.contentEquals(reader.accountId) }?.let { p ->
                    GroupMember(hex, p.name, p.displayName, p.avatarPath, p.badge, official = p.official)
                }
                ?: GroupMember(hex, null)
            GroupReadBy.Reader(known, reader.readAt.toLong())
        }.sortedByDescending { it.readAt }
        // of is narrowed to Int; available passes through unchanged.
        return GroupReadBy(merged, of = r.of.toInt(), available = r.available)
    }

    override suspend fun respondInvite(id: String, action: GroupInviteAction) {
        val choice = when (action) {
            GroupInviteAction.Join -> GroupRequestAction.JOIN
            GroupInviteAction.Delete -> GroupRequestAction.DELETE
            GroupInviteAction.Block -> GroupRequestAction.BLOCK
        }
        client.respondGroupRequest(id.unhex(), choice)
    }

    /**
     * The when covers each core reason, so a new core reason makes this conversion fail to compile
     * until it is mapped.
     */
    internal fun im.qchat.core.NotAddedMember.toApp() = NotAddedMember(
        accountId = accountId.hex(),
        username = name,
        displayName = displayName,
        reason = when (reason) {
            CoreNotAddedReason.NEEDS_UPDATE -> NotAddedReason.NeedsUpdate
            CoreNotAddedReason.BLOCKED -> NotAddedReason.Blocked
            CoreNotAddedReason.NOT_FOUND -> NotAddedReason.NotFound
            CoreNotAddedReason.FAILED -> NotAddedReason.Failed
        },
        willRetry = willRetry,
    )

    /**
     * isMe is true when the core flags the member or its hex id equals myId; with no account only
     * the core flag counts. Any role other than ADMIN becomes Member, and a null myRole stays
     * null.
     */
    private fun GroupInfo.toDetails(mutedUntil: ULong) = GroupDetails(
        id = groupId.hex(),
        title = title,
        description = description,
        avatarPath = avatarPath,
        settings = settings.toApp(),
        memberCap = memberCap.toInt(),
        members = members.map { m ->
            GroupMember(
                accountId = m.accountId.hex(),
                username = m.name,
                displayName = m.displayName,
                avatarPath = m.avatarPath,
                badge = m.badge,
                role = if (m.role == CoreGroupRole.ADMIN) GroupRole.Admin else GroupRole.Member,
                joinedAt = m.joinedAt.toLong(),
                isMe = m.isMe || m.accountId.hex() == myId,
                official = m.official,
            )
        },
        myRole = myRole?.let { if (it == CoreGroupRole.ADMIN) GroupRole.Admin else GroupRole.Member },
        canEditInfo = canEditInfo,
        canAddMembers = canAddMembers,
        canSend = canSend,
        receiptsAndTyping = receiptsAndTyping,
        status = state.toApp(),
        issue = when (problem) {
            // Each core problem maps to one app issue; NONE becomes GroupIssue.None.
            GroupProblem.NONE -> GroupIssue.None
            GroupProblem.BAD_COMMIT -> GroupIssue.BadCommit
            GroupProblem.AWAY_TOO_LONG -> GroupIssue.AwayTooLong
        },
        accepted = accepted,
        inviterId = inviter?.hex(),
        mutedUntil = mutedUntil,
        movedTo = movedTo?.hex(),
        pending = pending.map { it.toApp() },
    )

    companion object {
        // An unsigned count handed to conversationMessages by deleteChat.
        private const val DELETE_WINDOW = 5_000u
        fun GroupState.toApp() = when (this) {
            GroupState.ACTIVE -> GroupStatus.Active
            GroupState.LEFT -> GroupStatus.Left
            GroupState.REMOVED -> GroupStatus.Removed
            GroupState.BROKEN -> GroupStatus.Broken
        }
        // Any value other than ALL becomes Admins in both directions.
        private fun im.qchat.core.GroupAccess.toApp() =
            if (this == im.qchat.core.GroupAccess.ALL) GroupAccess.All else GroupAccess.Admins
        private fun GroupAccess.toCore() =
            if (this == GroupAccess.All) im.qchat.core.GroupAccess.ALL else im.qchat.core.GroupAccess.ADMINS

        // expireTimer is converted with toInt, so a value above Int.MAX_VALUE wraps to a negative
        // number.
        fun im.qchat.core.GroupSettings.toApp() =
            GroupSettings(
                editInfo = editInfo.toApp(),
                addMembers = addMembers.toApp(),
                send = send.toApp(),
                expireTimer = expireTimer.toInt(),
            )

        // toUInt wraps negatives, so -1 becomes 4294967295.
        fun GroupSettings.toCore() = im.qchat.core.GroupSettings(
            editInfo = editInfo.toCore(),
            addMembers = addMembers.toCore(),
            send = send.toCore(),
            expireTimer = expireTimer.toUInt(),
        )

        // Every account id is hex-encoded; description, photo and settings changes carry only the
        // actor, not the new value.
        fun GroupSystemEvent.toApp(): GroupSystemLine = when (this) {
            is GroupSystemEvent.Created -> GroupSystemLine.Created(actor.hex())
            is GroupSystemEvent.Added -> GroupSystemLine.Added(actor.hex(), accounts.map { it.hex() })
            is GroupSystemEvent.Removed -> GroupSystemLine.Removed(actor.hex(), accounts.map { it.hex() })
            is GroupSystemEvent.Left -> GroupSystemLine.Left(account.hex())
            is GroupSystemEvent.RoleChanged -> GroupSystemLine.RoleChanged(actor.hex(), account.hex(), admin)
            is GroupSystemEvent.TitleChanged -> GroupSystemLine.TitleChanged(actor.hex(), title)
            is GroupSystemEvent.DescriptionChanged -> GroupSystemLine.DescriptionChanged(actor.hex())
            is GroupSystemEvent.PhotoChanged -> GroupSystemLine.PhotoChanged(actor.hex())
            is GroupSystemEvent.SettingsChanged -> GroupSystemLine.SettingsChanged(actor.hex())
            is GroupSystemEvent.TimerChanged -> GroupSystemLine.TimerChanged(actor.hex(), seconds)
            is GroupSystemEvent.DevicesChanged -> GroupSystemLine.DevicesChanged(account.hex())
            is GroupSystemEvent.YouWereRemoved -> GroupSystemLine.YouWereRemoved(actor.hex())
            is GroupSystemEvent.Moved -> GroupSystemLine.Moved(to.hex())
        }
    }
}
