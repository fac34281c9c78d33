/*
 * Description and toggle both read state.separateCode. Turning the toggle on only sets the
 * caller-owned confirmCode flag, while turning it off calls onCodeOff at once.
 */
package im.qchat.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * The "Separate backup code" row. Toggling it ON asks for confirmation via
 * [confirmCode]; toggling OFF calls [onCodeOff].
 */
@Composable
internal fun ColumnScope.SeparateCodeRowContent(
    state: BackupsState,
    onCodeOff: () -> Unit,
    confirmCode: MutableState<Boolean>,
) {
    // Because checked follows state and not the tap, the switch stays off after an on tap until
    // the caller updates state.
    SettingsRow(
        title = "Separate backup code",
        sub = if (state.separateCode)
            "On · backups open with your backup code"
        else
            "Off · backups open with your recovery words",
        trailing = {
            Toggle(
                checked = state.separateCode,
                onChange = { on ->
                    if (on) confirmCode.value = true else onCodeOff()
                },
                label = "Separate backup code",
            )
        },
    )
}
