/*
 * Renders the typing indicators switch. On each change it calls savePrivacy with the current read
 * receipts value first and the new typing value second, along with both states, the error state,
 * core and scope.
 */
package im.qchat.app.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import im.qchat.app.data.Core
import kotlinx.coroutines.CoroutineScope

internal class TypingIndicatorsToggle(
    private val scope: CoroutineScope,
    private val core: Core,
    private val typing: MutableState<Boolean>,
    private val readReceipts: MutableState<Boolean>,
    private val privacyError: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        // Example: turning it off while read receipts are on calls savePrivacy with true then
        // false.
        Toggle(
            typing.value,
            "Typing indicators",
            onChange = { enabled ->
                // Both privacy flags are saved together; read receipts keep their current value.
                val currentReadReceipts = readReceipts.value
                savePrivacy(
                    scope,
                    readReceipts,
                    typing,
                    privacyError,
                    core,
                    currentReadReceipts,
                    enabled
                )
            },
        )
    }
}
