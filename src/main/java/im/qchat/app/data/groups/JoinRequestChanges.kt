package im.qchat.app.data.groups

import im.qchat.core.QEvent

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits a group id (hex) on every `QEvent.GroupJoinRequests`. */
internal class JoinRequestChanges(private val flow: Flow<QEvent>) : Flow<String> {
    /**
     * Each collect subscribes to the event flow anew, once per downstream collector.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(JoinRequestChangesCollector(collector))
    }
}
