package im.qchat.app.call

import kotlinx.coroutines.flow.FlowCollector

/** Hands each media state to [GroupCallManager.onMedia]. */
internal class GroupMediaCollector(private val m: GroupCallManager) : FlowCollector<GroupMediaState> {
    /**
     * Passes every emitted state straight to onMedia, with no filtering or dropping.
     */
    override suspend fun emit(value: GroupMediaState) {
        m.onMedia(value)
    }
}
