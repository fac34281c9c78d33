/*
 * Draws the notification rows by passing the stored prefs to NotificationRows each time it is
 * invoked.
 */
package im.qchat.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal class SettingsTabNotificationRows(
    private val prefs: AppPrefs,
) {
    @Composable
    operator fun invoke(
        it: ColumnScope,
    ) {
        NotificationRows(prefs)
    }
}
