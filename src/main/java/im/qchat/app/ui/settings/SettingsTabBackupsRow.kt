/*
 * Renders a single Backups settings row with the given hint as its subtitle and forwards each
 * click to the onBackups callback.
 */
package im.qchat.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal class SettingsTabBackupsRow(
    private val backupHint: String,
    private val onBackups: () -> Unit,
) {
    @Composable
    operator fun invoke(
        it: ColumnScope,
    ) {
        SettingsRow(
            "Backups",
            backupHint,
            onClick = onBackups,
        )
    }
}
