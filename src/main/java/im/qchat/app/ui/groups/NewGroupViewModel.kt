package im.qchat.app.ui.groups

import im.qchat.app.data.groups.GroupSettings
import im.qchat.app.data.groups.GroupsRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Three-step "create group" state machine: member picker → details
 * → create. Error strings are produced by the injected [errorText] mapper.
 */
class NewGroupViewModel(
    private val repo: GroupsRepository,
    private val errorText: (Throwable) -> String = plainError,
) {
    private val _state = MutableStateFlow(NewGroupState())
    val state: StateFlow<NewGroupState> = _state

    /** Load contacts + my member cap. Cap failure falls back to the
     *  default (100) instead of blocking the sheet. */
    suspend fun load() {
        // A contacts failure still ends loading, leaving an empty list and the mapped error.
        val contacts = runCatching { repo.contacts() }
        val cap = runCatching { repo.myMemberCap() }.getOrDefault(100)
        _state.update {
            it.copy(
                loading = false,
                contacts = contacts.getOrDefault(emptyList()),
                cap = cap,
                error = contacts.exceptionOrNull()?.let(errorText),
            )
        }
    }

    fun setQuery(q: String) = _state.update { it.copy(query = q) }

    fun toggle(accountId: String) = _state.update {
        when {
            accountId in it.selected -> it.copy(selected = it.selected - accountId, capHit = false)
            // Adding past the limit changes nothing but sets capHit; removing a member always
            // clears it.
            it.selected.size >= GroupText.maxPick(it.cap) -> it.copy(capHit = true)
            else -> it.copy(selected = it.selected + accountId, capHit = false)
        }
    }

    /**
     * Does nothing unless canContinue holds, so the Details step cannot be reached early.
     */
    fun next() = _state.update { if (it.canContinue) it.copy(step = NewGroupState.Step.Details, error = null) else it }

    fun back() = _state.update { it.copy(step = NewGroupState.Step.Pick, error = null) }

    /**
     * The limit counts the untrimmed text; trimming happens only in create.
     */
    fun setTitle(t: String) = _state.update { it.copy(title = t.take(TITLE_MAX)) }

    fun setDescription(d: String) = _state.update { it.copy(description = d.take(DESC_MAX)) }

    fun setPhoto(path: String?) = _state.update { it.copy(photoPath = path) }

    fun setTimer(seconds: UInt) = _state.update { it.copy(timer = seconds) }

    /** Create; returns the new group id on success (also when some members
     *  were not added, in which case the created group is kept in the state),
     *  or null when creation is not allowed or fails (error set). */
    suspend fun create(): String? {
        // The request is built from this snapshot, so edits made while createGroup is suspended
        // are not sent.
        val s = _state.value
        if (!s.canCreate) return null
        _state.update { it.copy(busy = true, error = null) }
        return try {
            val created = repo.createGroup(
                title = s.title.trim(),
                description = s.description.trim(),
                photoPath = s.photoPath,
                settings = GroupSettings(expireTimer = s.timer.toInt()),
                memberAccountIds = s.selected,
            )
            // notAddedFeedback is null when every member was added, so a successful create also
            // clears feedback left from an earlier attempt.
            _state.update { it.copy(busy = false, created = created.takeIf { c -> c.notAdded.isNotEmpty() }) }
            created.id
        } catch (e: Exception) {
            _state.update { it.copy(busy = false, error = errorText(e)) }
            null
        }
    }

    private companion object {
        const val TITLE_MAX = 72
        const val DESC_MAX = 512
    }
}
