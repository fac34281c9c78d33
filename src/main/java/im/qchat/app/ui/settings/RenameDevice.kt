/*
 * Captures a name and, when invoked, passes it to the view model's rename.
 */
package im.qchat.app.ui.settings

import kotlinx.coroutines.CoroutineScope

internal class RenameDevice(
    private val vm: DevicesViewModel,
    private val name: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        vm.rename(name)
    }
}
