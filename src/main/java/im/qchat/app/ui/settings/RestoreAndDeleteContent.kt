/*
 * Lays out a restore row and, under a condition, a divider plus a delete row. Restore hands off to
 * onRestore, and delete only sets the caller-owned confirmDelete flag.
 */
package im.qchat.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import im.qchat.app.ui.theme.Brand

/**
 * The trailing rows of the upload card:
 *
 *   • "Restore from a backup" — always present; calls [onRestore].
 *   • "Delete backup in Q Chat storage" — danger-tinted, shown only while
 *     there is something to delete: a paid subscription OR a recorded last
 *     server. Tapping it asks for confirmation via [confirmDelete].
 */
@Composable
internal fun ColumnScope.RestoreAndDeleteContent(
    onRestore: () -> Unit,
    state: BackupsState,
    confirmDelete: MutableState<Boolean>,
) {
    SettingsRow(
        title = "Restore from a backup",
        sub = "Replaces this phone's chats with a backup",
        onClick = onRestore,
    )
    // paid is nullable and == true treats null like false, so with paid null and lastServer null
    // both the divider and the delete row are hidden.
    if (state.paid == true || state.lastServer != null) {
        RowDivider()
        SettingsRow(
            title = "Delete backup in Q Chat storage",
            onClick = { confirmDelete.value = true },
            titleColor = Brand.danger,
        )
    }
}
