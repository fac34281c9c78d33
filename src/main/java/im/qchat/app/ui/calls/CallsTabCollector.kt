/*
 * Reloads the calls tab list through CallsTabLoader.load when the collected flow emits Unit or a
 * profile update, passing its scope, core and state holder; any other value is ignored.
 */
package im.qchat.app.ui.calls

import androidx.compose.runtime.MutableState
import im.qchat.app.data.Core
import im.qchat.core.QEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class CallsTabCollector(
    private val scope: CoroutineScope,
    private val core: Core,
    private val calls: MutableState<List<CallEntry>>,
) : FlowCollector<Any> {
    // Reload on the initial tick and on profile updates only
    override suspend fun emit(value: Any) {
        if (value == Unit || value is QEvent.ProfileUpdated) {
            CallsTabLoader.load(scope, core, calls)
        }
    }
}
