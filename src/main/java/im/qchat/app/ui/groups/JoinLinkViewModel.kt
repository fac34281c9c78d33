package im.qchat.app.ui.groups

import im.qchat.app.data.groups.AskState
import im.qchat.app.data.groups.InviteLinksRepository
import im.qchat.app.data.groups.LinkPreview
import im.qchat.app.ui.hex
import im.qchat.core.QEvent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Fetch the preview, then ask.
 */
class JoinLinkViewModel(
    private val repo: InviteLinksRepository,
    val url: String,
    private val errorText: (Throwable) -> String = plainError,
    private val isGone: (Throwable) -> Boolean = { it is NoSuchElementException },
) {
    // Starts with loading true, so the screen shows loading before load() runs.
    private val _state = MutableStateFlow(JoinLinkState())
    val state: StateFlow<JoinLinkState> = _state

    suspend fun load() {
        _state.update { it.copy(loading = true, error = null) }
        runCatching { repo.preview(url) }
            .onSuccess { preview: LinkPreview ->
                _state.update { it.copy(loading = false, preview = preview, gone = false) }
            }
            .onFailure { e ->
                _state.update {
                    // A missing link sets gone and leaves error null, so the screen shows one or
                    // the other.
                    it.copy(loading = false, gone = isGone(e),
                        error = if (isGone(e)) null else errorText(e))
                }
            }
        // A pending or approved ask may have been answered since; look again.
        if (_state.value.status == AskState.Pending || _state.value.status == AskState.Approved) {
            refreshStatus()
        }
    }

    /**
     * Ask what became of an ask.
     *
     * Best-effort: a failure leaves the last state on screen.
     */
    suspend fun refreshStatus() {
        // A thrown error and a null result both return here and leave the state untouched.
        val seen = runCatching { repo.status(url) }.getOrNull() ?: return
        _state.update {
            it.copy(
                preview = it.preview?.copy(status = seen),
                // Without a preview, only status() can tell that the link went away.
                gone = it.gone || (seen == AskState.LinkGone && it.preview == null),
            )
        }
    }

    /** Returns true on success. */
    suspend fun ask(): Boolean {
        // Refuses while an ask is in flight or not allowed, and returns false without calling the
        // repository.
        if (!_state.value.canAsk || _state.value.busy) return false
        _state.update { it.copy(busy = true, error = null) }
        val result = runCatching { repo.ask(url) }
        _state.update {
            when {
                // Success shows Pending at once, without waiting for status().
                result.isSuccess -> it.copy(
                    busy = false,
                    preview = it.preview?.copy(status = AskState.Pending),
                )
                // The link stopped working.
                isGone(result.exceptionOrNull()!!) -> it.copy(busy = false, gone = true)
                else -> it.copy(busy = false, error = errorText(result.exceptionOrNull()!!))
            }
        }
        return result.isSuccess
    }

    /** Follows the core: a group joined once approved is this one; otherwise an answer or a join reads the ask again. */
    suspend fun onEvent(e: QEvent) {
        when {
            e is QEvent.GroupJoined && _state.value.status == AskState.Approved -> joined(e.groupId.hex())
            e is QEvent.GroupLinkAnswer || e is QEvent.GroupJoined -> refreshStatus()
        }
    }

    /** Marks the ask as joined to [groupId]. */
    fun joined(groupId: String) {
        // With no preview loaded this changes nothing, since there is nothing to copy.
        _state.update { it.copy(preview = it.preview?.copy(status = AskState.Joined, groupId = groupId)) }
    }
}
