package im.qchat.app.ui.groups

import im.qchat.app.data.groups.AskState
import im.qchat.app.data.groups.LinkPreview

/**
 * Where [JoinLinkViewModel] is in fetching, asking and showing the answer.
 */
data class JoinLinkState(
    val loading: Boolean = true,
    val preview: LinkPreview? = null,
    /** The link no longer works. */
    val gone: Boolean = false,
    val busy: Boolean = false,
    val error: String? = null,
) {
    /**
     * Before a preview loads this reads NotAsked, but canAsk still needs a preview.
     */
    val status: AskState get() = preview?.status ?: AskState.NotAsked

    /** Asking is allowed before any ask, or after a decline or a dead link. */
    val canAsk: Boolean
        get() = preview != null && preview.groupId == null && when (status) {
            // Once groupId is set, asking is blocked whatever the status says.
            AskState.NotAsked, AskState.LinkGone, AskState.Declined -> true
            else -> false
        }
}
