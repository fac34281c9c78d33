package im.qchat.app.ui.groups

import kotlinx.coroutines.flow.FlowCollector

/** A [FlowCollector] that forwards only emissions equal to [groupId]. */
internal class GroupIdFilter(
    private val downstream: FlowCollector<String>,
    private val groupId: String,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Other ids are dropped. A matching id is forwarded every time it arrives, with no
        // de-duplication.
        if (value == groupId) downstream.emit(value)
    }
}
