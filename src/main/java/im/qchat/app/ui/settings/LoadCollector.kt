/*
 * Runs the view model's load once for every Unit the collected flow emits.
 */
package im.qchat.app.ui.settings

import kotlinx.coroutines.flow.FlowCollector

internal class LoadCollector(private val vm: DevicesViewModel) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        vm.load()
    }
}
