/*
 * Forwards only GroupJoinRequests events downstream, as the hex group id; every other event is
 * dropped without emitting.
 */
package im.qchat.app.data.groups

import im.qchat.app.ui.hex
import im.qchat.core.QEvent

import kotlinx.coroutines.flow.FlowCollector

internal class JoinRequestChangesCollector(private val collector: FlowCollector<String>) : FlowCollector<QEvent> {
    override suspend fun emit(value: QEvent) {
        val requests = (value as? QEvent.GroupJoinRequests) ?: return
        collector.emit(requests.groupId.hex())
    }
}
