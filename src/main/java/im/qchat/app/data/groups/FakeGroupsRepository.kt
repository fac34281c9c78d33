/*
 * Simulates group storage for tests. Groups sit in an insertion-ordered map keyed by id. Each
 * operation first calls check, so a failure set in failWith hits exactly one call. Mutations look
 * up the group with need, test a flag that withPermissions has already derived, and store a
 * changed copy through put. The blocked and needsUpdate sets steer which candidates become
 * members, while deleted and responses collect what happened.
 */
package im.qchat.app.data.groups

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

/** In-memory [GroupsRepository] seeded with [SampleGroups] data. Every stored
 *  change is announced on [changes] via [put]. */
class FakeGroupsRepository(
    contacts: List<GroupContact> = SampleGroups.contacts,
    var memberCap: Int = 100,
    val me: GroupMember = SampleGroups.me,
) : GroupsRepository {

    /** When set, the next operation throws it once then clears. */
    var failWith: Throwable? = null

    /**
     * tryEmit never suspends: with no collectors the id is simply dropped, and once 64 ids wait
     * unread for a slow collector further ids are lost.
     */
    private val _changes = MutableSharedFlow<String>(extraBufferCapacity = 64)
    override val changes: Flow<String> = _changes

    var contactList: List<GroupContact> = contacts

    /**
     * Replacing an existing key keeps its original position, so edited groups do not move to the
     * end.
     */
    val groups = LinkedHashMap<String, GroupDetails>()
    /**
     * Keyed by message id alone, so a stored entry answers for any group id.
     */
    val readBy = mutableMapOf<Long, GroupReadBy>()
    /** Records effects a test can assert on. */
    val deleted = mutableListOf<String>()
    val responses = mutableListOf<Pair<String, GroupInviteAction>>()
    val needsUpdate = mutableSetOf<String>()
    /**
     * When an account is in both sets, sortOutCandidates reports it as Blocked.
     */
    val blocked = mutableSetOf<String>()

    /**
     * Shared by createGroup and repair; "%064x" zero-pads it to 64 hex digits, so 1 becomes 63
     * zeros followed by "1".
     */
    private var nextId = 1

    /**
     * Clearing before throwing is what limits the failure to a single call.
     */
    private fun check() {
        failWith?.let {
            failWith = null
            throw it
        }
    }

    private fun need(id: String): GroupDetails =
        groups[id] ?: throw NoSuchElementException("no group $id")

    private fun put(g: GroupDetails) {
        groups[g.id] = g.withPermissions()
        _changes.tryEmit(g.id)
    }

    /** Derives the caller's role and capabilities, and orders members admins first, then by title. */
    private fun GroupDetails.withPermissions(): GroupDetails {
        val mine = members.firstOrNull { it.isMe }
        // A group that is not Active, or that lacks the caller, gets a null role, which makes
        // every derived flag false.
        val role = if (status == GroupStatus.Active) mine?.role else null
        // For a Member, a setting of All allows the action and any other setting refuses it; an
        // Admin passes every setting.
        fun allows(a: GroupAccess) = role != null && (a == GroupAccess.All || role == GroupRole.Admin)
        val sorted = members.sortedWith(
            compareByDescending<GroupMember> { it.isAdmin }.thenBy { it.title.lowercase() },
        )
        // hasRoom uses the group's own memberCap, not the repository's; for example 100 members
        // against a cap of 100 gives false.
        return copy(
            members = sorted,
            myRole = role,
            canEditInfo = allows(settings.editInfo),
            canAddMembers = allows(settings.addMembers),
            canSend = allows(settings.send) && accepted,
            hasRoom = sorted.size < this.memberCap,
        )
    }

    fun add(g: GroupDetails) = put(g)

    override suspend fun contacts(): List<GroupContact> {
        check()
        return contactList
    }

    override suspend fun myMemberCap(): Int {
        check()
        return memberCap
    }

    override suspend fun createGroup(
        title: String,
        description: String,
        photoPath: String?,
        settings: GroupSettings,
        members: List<String>,
    ): CreatedGroup {
        check()
        require(title.isNotBlank() && title.length <= 64) { "title" }
        // The +1 counts the creator, so with a cap of 100 up to 99 accounts pass. Blocked accounts
        // are still counted because filtering happens afterwards.
        if (members.size + 1 > memberCap) throw GroupFullError(memberCap)
        val id = "%064x".format(nextId++)
        val (resolved, notAdded) = sortOutCandidates(members)
        val g = GroupDetails(
            id = id,
            title = title.trim(),
            description = description.trim(),
            avatarPath = photoPath,
            settings = settings,
            memberCap = memberCap,
            members = listOf(me.copy(role = GroupRole.Admin)) + resolved,
            pending = notAdded.filter { it.willRetry },
        )
        // Stored only after ids and members are resolved, so put derives the creator's Admin
        // permissions.
        put(g)
        return CreatedGroup(id = id, notAdded = notAdded)
    }

    /** Splits accounts into addable members and refused ones (blocked or needing an update). */
    private fun sortOutCandidates(
        accounts: List<String>,
    ): Pair<List<GroupMember>, List<NotAddedMember>> {
        val resolved = mutableListOf<GroupMember>()
        val notAdded = mutableListOf<NotAddedMember>()
        for (account in accounts) {
            // An unknown account still becomes a member, with null username, name, avatar and
            // badge.
            val c = contactList.firstOrNull { it.accountId == account }
            when {
                account in blocked ->
                    notAdded += NotAddedMember(account, c?.username, c?.displayName, NotAddedReason.Blocked)
                account in needsUpdate ->
                    notAdded += NotAddedMember(account, c?.username, c?.displayName, NotAddedReason.NeedsUpdate)
                else -> resolved += GroupMember(account, c?.username, c?.displayName, c?.avatarPath, c?.badge)
            }
        }
        return resolved to notAdded
    }

    override suspend fun group(id: String): GroupDetails? {
        check()
        return groups[id]
    }

    override suspend fun addMembers(id: String, accounts: List<String>): List<NotAddedMember> {
        check()
        val g = need(id)
        if (!g.canAddMembers) throw NotAllowedError()
        // Accounts already in the group are skipped silently; repeats inside accounts are not
        // merged.
        val fresh = accounts.filter { account -> g.members.none { it.accountId == account } }
        // The limit counts every fresh account, including ones later refused. With 98 members, a
        // cap of 100 and three fresh accounts, it throws even if one of them is blocked.
        if (g.members.size + fresh.size > g.memberCap) throw GroupFullError(g.memberCap)
        val (resolved, notAdded) = sortOutCandidates(fresh)
        val unconfirmed = notAdded.filter { it.willRetry }
        put(g.copy(
            members = g.members + resolved,
            // Accounts tried again leave the queue; those still refused with a retry rejoin it.
            pending = g.pending.filterNot { it.accountId in fresh } + unconfirmed,
        ))
        return notAdded
    }

    override suspend fun retryPending(id: String): List<NotAddedMember> {
        check()
        val pend = need(id).pending
        if (pend.isEmpty()) return emptyList()
        // Goes through addMembers, so it also needs canAddMembers and rebuilds the pending list.
        return addMembers(id, pend.map { it.accountId })
    }

    override suspend fun removeMember(id: String, account: String) {
        check()
        val g = need(id)
        if (!g.amAdmin) throw NotAllowedError()
        // An account that is not a member leaves the list unchanged, but the id is still emitted.
        put(g.copy(members = g.members.filterNot { it.accountId == account }))
    }

    override suspend fun setAdmin(id: String, account: String, admin: Boolean) {
        check()
        val g = need(id)
        if (!g.amAdmin) throw NotAllowedError()
        put(g.copy(members = g.members.map {
            if (it.accountId == account) it.copy(role = if (admin) GroupRole.Admin else GroupRole.Member) else it
        }))
    }

    override suspend fun editInfo(id: String, title: String?, description: String?) {
        check()
        val g = need(id)
        if (!g.canEditInfo) throw NotAllowedError()
        // A null argument keeps the current value.
        put(g.copy(title = title ?: g.title, description = description ?: g.description))
    }

    override suspend fun setPhoto(id: String, photoPath: String?) {
        check()
        val g = need(id)
        if (!g.canEditInfo) throw NotAllowedError()
        put(g.copy(avatarPath = photoPath))
    }

    override suspend fun setSettings(id: String, settings: GroupSettings) {
        check()
        val g = need(id)
        if (!g.amAdmin) throw NotAllowedError()
        put(g.copy(settings = settings))
    }

    override suspend fun setMuted(id: String, untilMs: ULong) {
        check()
        // No permission check, so any caller can mute, even after leaving.
        put(need(id).copy(mutedUntil = untilMs))
    }

    override suspend fun leave(id: String) {
        check()
        val g = need(id)
        val rest = g.members.filterNot { it.isMe }
        // Admin passes on only when the leaving caller is an admin, no other admin remains and
        // someone is left.
        val healed = if (g.amAdmin && rest.none { it.isAdmin } && rest.isNotEmpty()) {
            // Earliest-joined remaining member takes over as admin.
            val heir = rest.minBy { it.joinedAt }
            rest.map { if (it.accountId == heir.accountId) it.copy(role = GroupRole.Admin) else it }
        } else {
            rest
        }
        // Status Left makes withPermissions clear the caller's role and every flag.
        put(g.copy(members = healed, status = GroupStatus.Left))
    }

    override suspend fun deleteChat(id: String) {
        check()
        // Unknown ids are still recorded and announced.
        groups.remove(id)
        deleted += id
        _changes.tryEmit(id)
    }

    override suspend fun repair(id: String): String {
        check()
        val g = need(id)
        if (!g.amAdmin) throw NotAllowedError()
        val newId = "%064x".format(nextId++)
        // Old carries the replacement pointer, new carries the full roster.
        put(g.copy(status = GroupStatus.Left, issue = GroupIssue.None, movedTo = newId))
        put(g.copy(id = newId, status = GroupStatus.Active, issue = GroupIssue.None))
        return newId
    }

    override suspend fun readBy(groupId: String, messageId: Long): GroupReadBy {
        check()
        // A stored entry returns before the group is looked up, so it works even for a missing
        // group.
        readBy[messageId]?.let { return it }
        val g = need(groupId)
        // The total counts every other member; readers stays empty unless an entry was stored in
        // readBy.
        val others = g.members.count { !it.isMe }
        return GroupReadBy(readers = emptyList(), of = others, available = g.receiptsAndTyping)
    }

    override suspend fun respondInvite(id: String, action: GroupInviteAction) {
        check()
        // Recorded before need, so a response to a missing group is logged and then the call
        // throws.
        responses += id to action
        val g = need(id)
        when (action) {
            GroupInviteAction.Join -> put(g.copy(accepted = true))
            GroupInviteAction.Delete, GroupInviteAction.Block -> {
                // Unlike deleteChat, these removals are not added to deleted.
                groups.remove(id)
                _changes.tryEmit(id)
            }
        }
    }
}
