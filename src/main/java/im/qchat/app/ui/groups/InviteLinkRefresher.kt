package im.qchat.app.ui.groups

import kotlinx.coroutines.flow.FlowCollector

/** Reloads the pending join requests each time a group id reaches it. */
internal class InviteLinkRefresher(
    private val vm: InviteLinkViewModel,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // The id itself is ignored. Every emission reloads, even a repeat of the same id.
        vm.refreshRequests()
    }
}
