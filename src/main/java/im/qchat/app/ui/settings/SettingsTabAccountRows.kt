/*
 * Builds the account section of the settings tab as four rows with a divider between each pair. A
 * click only writes one of the shared states: either a dialog flag (confirmUsername, pinOpen,
 * deleteOpen) or the selected Info value.
 */
package im.qchat.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import im.qchat.app.ui.theme.Brand

internal class SettingsTabAccountRows(
    private val handle: String,
    private val username: MutableState<String?>,
    private val confirmUsername: MutableState<Boolean>,
    private val info: MutableState<Info?>,
    private val pinOpen: MutableState<Boolean>,
    private val deleteOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        rowsCard: ColumnScope,
    ) {
        // No username stored on this device yet: offer to confirm it instead of showing the handle.
        if (username.value == null) {
            // The null check on username.value only picks which row appears; the other branch
            // shows the constructor's handle, not the username value.
            SettingsRow(
                "Username",
                "Not on this phone yet · Confirm it",
                onClick = { confirmUsername.value = true },
            )
        } else {
            SettingsRow(
                "Username",
                handle,
                onClick = { info.value = Info.Username },
            )
        }
        RowDivider()
        // The recovery key row sets info to Info.RecoveryKey and always shows the same subtitle.
        SettingsRow(
            "Recovery key",
            "Shown once, when you created your account",
            onClick = { info.value = Info.RecoveryKey },
        )
        RowDivider()
        SettingsRow(
            "Recovery PIN",
            "Change or remove your PIN",
            onClick = { pinOpen.value = true },
        )
        RowDivider()
        // This is the only row given a title color, Brand.danger, which sets it apart from the
        // rows above.
        SettingsRow(
            "Delete account",
            "Erase your account and free your username",
            onClick = { deleteOpen.value = true },
            titleColor = Brand.danger,
        )
    }
}
