package im.qchat.app.ui.groups

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector that forwards values only when they match the given group id.
 */
class GroupIdFilterCollector(
    private val downstream: FlowCollector<String>,
    private val groupId: String,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Exact string match; values for other groups are dropped without error.
        if (value == groupId) downstream.emit(value)
    }
}
