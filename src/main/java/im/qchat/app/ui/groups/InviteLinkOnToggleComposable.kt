/*
 * Wraps QToggle for the invite-link switch. Its checked and enabled values come from
 * InviteLinkState, and turning it off goes through the shared offOpen flag instead of onToggle.
 */
package im.qchat.app.ui.groups

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import im.qchat.app.ui.components.QToggle

internal class InviteLinkOnToggleComposable(
    private val state: InviteLinkState,
    private val onToggle: (Boolean) -> Unit,
    private val offOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Switching on calls onToggle at once; switching off only raises offOpen.
        val innerOnCheckedChange = remember(onToggle) {
            { checked: Boolean ->
                if (checked) {
                    onToggle(true)
                } else {
                    offOpen.value = true
                }
            }
        }
        // The switch shows state.on, so after an off tap it stays on until the caller updates
        // state. It is disabled while busy.
        QToggle(
            checked = state.on,
            onCheckedChange = innerOnCheckedChange,
            enabled = !state.busy,
            contentDescription = "Invite link",
        )
    }
}
