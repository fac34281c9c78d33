/*
 * Renders the read receipts switch. On each change it calls savePrivacy with the new read receipts
 * value and the current typing value, along with both states, the error state, core and scope.
 */
package im.qchat.app.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import im.qchat.app.data.Core
import kotlinx.coroutines.CoroutineScope

internal class ReadReceiptsToggle(
    private val scope: CoroutineScope,
    private val core: Core,
    private val readReceipts: MutableState<Boolean>,
    private val typing: MutableState<Boolean>,
    private val privacyError: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        // Example: turning it on while typing is off calls savePrivacy with true then false, so
        // the typing flag is left as it was.
        Toggle(
            readReceipts.value,
            "Read receipts",
            onChange = { enabled ->
                // Both privacy flags are saved together; typing keeps its current value.
                val currentTyping = typing.value
                savePrivacy(
                    scope,
                    readReceipts,
                    typing,
                    privacyError,
                    core,
                    enabled,
                    currentTyping
                )
            },
        )
    }
}
