/*
 * Holds the state of a group's info screen and carries out member, settings and invite actions
 * through GroupsRepository. Actions that reach the server go through run, which marks the state
 * busy, stores any failure as text from errorText, and then reloads the group and contacts through
 * load. Local checks on title, description and room left write an error and return false without
 * calling the repository. actionsFor and heirIfLastAdmin read only the current snapshot, so their
 * answers depend on an earlier load.
 */
package im.qchat.app.ui.groups

import im.qchat.app.data.groups.GroupAccess
import im.qchat.app.data.groups.GroupInviteAction
import im.qchat.app.data.groups.GroupMember
import im.qchat.app.data.groups.GroupReadBy
import im.qchat.app.data.groups.GroupsRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Logic for a group's info and admin actions. Every server action reloads the
 * group via [load] afterwards.
 */
class GroupInfoViewModel(
    private val repo: GroupsRepository,
    val groupId: String,
    private val errorText: (Throwable) -> String = plainError,
) {
    private val _state = MutableStateFlow(GroupInfoState())
    val state: StateFlow<GroupInfoState> = _state

    /**
     * The group and contacts are fetched separately, so a contacts failure only empties addable. A
     * group failure keeps the previous group and records an error.
     */
    suspend fun load() {
        val groupResult = runCatching { repo.group(groupId) }
        val contactsResult = runCatching { repo.contacts() }
        _state.update {
            val group = groupResult.getOrNull() ?: it.group
            // On success the error field keeps its old value, so a message set by run survives the
            // reload that follows. With no group loaded, every contact counts as addable.
            it.copy(
                loading = false,
                group = group,
                error = groupResult.exceptionOrNull()?.let(errorText) ?: it.error,
                // Exclude anyone already a member or pending.
                addable = contactsResult.getOrElse { emptyList() }.filter { contact ->
                    group == null ||
                        (group.members.none { m -> m.accountId == contact.accountId } &&
                            group.pending.none { p -> p.accountId == contact.accountId })
                },
            )
        }
    }

    fun setMemberQuery(q: String) = _state.update { it.copy(memberQuery = q) }

    fun clearError() = _state.update { it.copy(error = null) }

    fun clearNotAdded() = _state.update { it.copy(notAdded = emptyList()) }

    fun actionsFor(m: GroupMember): MemberActions {
        val group = _state.value.group
        // Admin actions need both amAdmin and active to be true, and a null group disables them.
        // Messaging depends only on isMe.
        val admin = group?.amAdmin == true && group.active == true
        return MemberActions(
            message = !m.isMe,
            makeAdmin = admin && !m.isMe && !m.isAdmin,
            removeAdmin = admin && !m.isMe && m.isAdmin,
            remove = admin && !m.isMe,
        )
    }

    /** If I'm admin and no other member is, the earliest-joined other member; otherwise null. */
    fun heirIfLastAdmin(): GroupMember? {
        val group = _state.value.group ?: return null
        if (!group.amAdmin) return null
        val others = group.members.filter { !it.isMe }
        if (others.any { it.isAdmin }) return null
        return others.minByOrNull { it.joinedAt }
    }

    /** Runs a server action with busy/error handling, then reloads. Returns success. */
    private suspend fun run(action: suspend () -> Unit): Boolean {
        // Clears the previous error so the result only reflects this action.
        _state.update { it.copy(busy = true, error = null) }
        val result = runCatching { action() }
        _state.update { it.copy(busy = false, error = result.exceptionOrNull()?.let(errorText)) }
        // Reloads whether or not the action threw.
        load()
        return result.isSuccess
    }

    suspend fun addMembers(accounts: List<String>): Boolean {
        // An empty list counts as success, with no server call and no reload.
        if (accounts.isEmpty()) return true
        val current = _state.value
        // For example, with roomLeft 3 and five accounts, nothing is sent and false is returned.
        if (accounts.size > current.roomLeft) {
            _state.update { it.copy(error = GroupText.capReached(current.group?.memberCap ?: 100)) }
            return false
        }
        return run {
            // Accounts the repository reports as not added stay in notAdded until clearNotAdded is
            // called.
            val left = repo.addMembers(groupId, accounts)
            _state.update { it.copy(notAdded = left) }
        }
    }

    suspend fun retryPending(): Boolean {
        return run {
            val left = repo.retryPending(groupId)
            _state.update { it.copy(notAdded = left) }
        }
    }

    suspend fun remove(m: GroupMember) = run { repo.removeMember(groupId, m.accountId) }

    suspend fun setAdmin(m: GroupMember, admin: Boolean) =
        run { repo.setAdmin(groupId, m.accountId, admin) }

    suspend fun editInfo(title: String, description: String): Boolean {
        val group = _state.value.group ?: return false
        val trimmed = title.trim()
        // The title is checked after trimming, so a name of only spaces fails. The description is
        // checked at its raw length, so trailing spaces count toward 512.
        if (trimmed.isEmpty() || trimmed.length > 64) {
            _state.update { it.copy(error = "Give the group a name (up to 64 characters).") }
            return false
        }
        if (description.length > 512) {
            _state.update { it.copy(error = "The description can be up to 512 characters.") }
            return false
        }
        // Unchanged fields are passed as null. For example, the same title with a new description
        // sends only the description.
        val newTitle = trimmed.takeIf { it != group.title }
        val newDescription = description.trim().takeIf { it != group.description }
        if (newTitle == null && newDescription == null) return true // nothing changed
        return run { repo.editInfo(groupId, newTitle, newDescription) }
    }

    suspend fun setPhoto(path: String?) = run { repo.setPhoto(groupId, path) }

    suspend fun setAccess(editInfo: GroupAccess? = null, addMembers: GroupAccess? = null, send: GroupAccess? = null): Boolean {
        // Without a loaded group, this returns false and makes no server call.
        val settings = _state.value.group?.settings ?: return false
        val next = settings.copy(
            editInfo = editInfo ?: settings.editInfo,
            addMembers = addMembers ?: settings.addMembers,
            send = send ?: settings.send,
        )
        // Compares the settings copies by value, so asking for the current access sends nothing.
        if (next == settings) return true
        return run { repo.setSettings(groupId, next) }
    }

    suspend fun setTimer(seconds: Int): Boolean {
        val settings = _state.value.group?.settings ?: return false
        // Asking for the current timer returns true without a server call.
        if (settings.expireTimer == seconds) return true
        return run { repo.setSettings(groupId, settings.copy(expireTimer = seconds)) }
    }

    suspend fun setMuted(untilMs: ULong) = run { repo.setMuted(groupId, untilMs) }

    suspend fun leave() = run { repo.leave(groupId) }

    suspend fun deleteChat() = run { repo.deleteChat(groupId) }

    /** Returns what the repository's repair yields, or null when the repair fails. */
    suspend fun repair(): String? {
        var id: String? = null
        // If repo.repair throws, the assignment never runs and id stays null. run still records
        // the error and reloads.
        run { id = repo.repair(groupId) }
        return id
    }

    suspend fun respondInvite(action: GroupInviteAction) =
        run { repo.respondInvite(groupId, action) }

    suspend fun readBy(messageId: Long): GroupReadBy? {
        // Unlike run, this sets no busy flag and does not reload. A failure only writes the error
        // and returns null.
        val result = runCatching { repo.readBy(groupId, messageId) }
        result.exceptionOrNull()?.let { error -> _state.update { it.copy(error = errorText(error)) } }
        return result.getOrNull()
    }
}
