package im.qchat.app.ui.groups

import kotlinx.coroutines.flow.FlowCollector

/** Collector that calls [GroupInfoViewModel.load] for every emission. */
internal class LoadOnEmit(private val vm: GroupInfoViewModel) : FlowCollector<String> {
    /**
     * The emitted value is ignored; every emission triggers a full reload.
     */
    override suspend fun emit(value: String) { vm.load() }
}
