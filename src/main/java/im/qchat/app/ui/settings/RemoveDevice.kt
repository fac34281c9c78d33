/*
 * Captures one device and, when invoked, passes it to the view model's remove as a suspend call.
 */
package im.qchat.app.ui.settings

import im.qchat.app.data.devices.DeviceItem
import kotlinx.coroutines.CoroutineScope

internal class RemoveDevice(
    private val vm: DevicesViewModel,
    private val device: DeviceItem,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        vm.remove(device)
    }
}
