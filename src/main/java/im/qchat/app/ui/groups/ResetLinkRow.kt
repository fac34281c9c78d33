/*
 * Shows a settings row in the danger colour whose tap only sets the caller's resetOpen state to
 * true; the caller owns that state and the confirmation it opens.
 */
package im.qchat.app.ui.groups

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import im.qchat.app.ui.settings.SettingsRow
import im.qchat.app.ui.theme.Brand

/** Destructive "Reset link" row; tapping it opens the reset confirmation. */
@Composable
internal fun ColumnScope.ResetLinkRow(resetOpen: MutableState<Boolean>) {
    val danger = Brand.danger
    // Remembered without keys, so it always writes to the first resetOpen passed, which holds
    // while the caller keeps supplying the same MutableState.
    val onReset = remember { { resetOpen.value = true } }
    SettingsRow(
        title = "Reset link",
        sub = "The current link stops working at once",
        onClick = onReset,
        titleColor = danger,
    ) {
        // With a null description, screen readers skip the icon and the row title carries the
        // meaning.
        Icon(Icons.Outlined.Refresh, contentDescription = null)
    }
}
