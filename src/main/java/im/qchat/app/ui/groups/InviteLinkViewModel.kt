package im.qchat.app.ui.groups

import im.qchat.app.data.groups.InviteLinksRepository
import im.qchat.app.data.groups.JoinRequester
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Logic for the group-info invite-link section: the group's invite link and
 * its pending join requests.
 */
class InviteLinkViewModel(
    private val repo: InviteLinksRepository,
    /** The group the links belong to. */
    val groupId: String,
    private val errorText: (Throwable) -> String = plainError,
) {
    private val _state = MutableStateFlow(InviteLinkState())
    val state: StateFlow<InviteLinkState> = _state

    /** Fetch the page's link plus its join requests. */
    suspend fun load() {
        val linkR = runCatching { repo.link(groupId) }
        // Only fetch requests when the link is on; an off group has none.
        val reqR =
            if (linkR.getOrNull() == null) Result.success(emptyList()) else runCatching { repo.requests(groupId) }
        // A failed request fetch keeps the previously loaded list. When both calls fail, the link
        // error is the one reported.
        _state.update {
            it.copy(
                loading = false,
                link = linkR.getOrNull(),
                requests = reqR.getOrDefault(it.requests),
                error = (linkR.exceptionOrNull() ?: reqR.exceptionOrNull())?.let(errorText),
            )
        }
    }

    /** Re-fetch only the pending join requests. */
    suspend fun refreshRequests() {
        if (!_state.value.on) return
        // Failures here are dropped silently, and the current list and error stay as they are.
        val r = runCatching { repo.requests(groupId) }.getOrNull() ?: return
        _state.update { it.copy(requests = r) }
    }

    /** Run a link-mutating [block] behind the busy flag + error routing. */
    private suspend fun busy(block: suspend () -> Unit): Boolean {
        // Any earlier error is cleared before the call, so the error left afterwards comes from
        // this block alone. Busy is reset whether or not the block throws.
        _state.update { it.copy(busy = true, error = null) }
        val r = runCatching { block() }
        _state.update { it.copy(busy = false, error = r.exceptionOrNull()?.let(errorText)) }
        return r.isSuccess
    }

    suspend fun setOn(on: Boolean): Boolean =
        busy {
            val link = repo.setLink(groupId, on)
            // With the link off there are no requests left to answer, so the
            // cached list is cleared too.
            _state.update {
                it.copy(link = link, requests = if (link == null) emptyList() else it.requests)
            }
        }

    suspend fun reset(): Boolean =
        busy {
            // A fresh link starts without pending join requests, so the cached
            // list is cleared too.
            val link = repo.resetLink(groupId)
            _state.update { it.copy(link = link, requests = emptyList()) }
        }

    suspend fun answer(
        r: JoinRequester,
        approve: Boolean,
    ): Boolean {
        // Only one answer per account runs at a time. A repeat call while one is in flight returns
        // false and changes nothing.
        if (r.accountId in _state.value.answering) return false
        _state.update { it.copy(answering = it.answering + r.accountId, error = null) }
        val res = runCatching { repo.answer(groupId, r.accountId, approve) }
        // The request leaves the list only on success, so a failed answer can be retried from the
        // same row.
        _state.update {
            it.copy(
                requests = if (res.isSuccess) it.requests.filterNot { x -> x.accountId == r.accountId } else it.requests,
                answering = it.answering - r.accountId,
                // Clear any roster note from a previous approval before setting (or clearing) this one.
                notAdded = res.getOrNull() ?: emptyList(),
                error = res.exceptionOrNull()?.let(errorText),
            )
        }
        return res.isSuccess
    }

    /** Drop the on-screen "approved but not added to the roster" note. */
    fun clearNotAdded() = _state.update { it.copy(notAdded = emptyList()) }

    /** The screen saw a copy. */
    fun copied(shown: Boolean) = _state.update { it.copy(copied = shown) }

    fun clearError() = _state.update { it.copy(error = null) }
}
