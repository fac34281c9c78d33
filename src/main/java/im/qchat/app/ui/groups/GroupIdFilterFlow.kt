/*
 * Filters a string flow down to emissions equal to groupId.
 */
package im.qchat.app.ui.groups

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Collect only those emissions equal to [groupId]. */
class GroupIdFilterFlow(
    private val source: Flow<String>,
    private val groupId: String,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each collection collects source again and wraps the caller's collector in an equality
        // check.
        source.collect(GroupIdFilterCollector(collector, groupId))
    }
}
