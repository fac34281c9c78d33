/*
 * Turns the view model's cancelHistory call into a suspend function that takes a coroutine scope.
 */
package im.qchat.app.ui.settings

import kotlinx.coroutines.CoroutineScope

internal class CancelDeviceHistory(private val vm: DevicesViewModel) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        vm.cancelHistory()
    }
}
