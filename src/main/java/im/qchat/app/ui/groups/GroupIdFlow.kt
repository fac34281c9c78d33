package im.qchat.app.ui.groups

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits only the values of [source] that equal [groupId]. */
internal class GroupIdFlow(
    private val source: Flow<String>,
    private val groupId: String,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each call to collect runs its own collection of source through a new filter.
        source.collect(GroupIdFilter(collector, groupId))
    }
}
