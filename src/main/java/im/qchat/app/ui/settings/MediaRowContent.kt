/*
 * Draws one settings row whose description and toggle both read settings.includeMedia, so text and
 * switch always agree; a flip is only reported through onIncludeMedia.
 */
package im.qchat.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import im.qchat.app.data.backups.BackupSettings

/**
 * Content of the "Include photos and videos" row: its SettingsRow description
 * flips to say automatic backups wait for Wi-Fi and charging when media are
 * included.
 */
@Composable
internal fun ColumnScope.MediaRowContent(
    settings: BackupSettings,
    onIncludeMedia: (Boolean) -> Unit,
) {
    // Nothing changes locally, so the new description appears only after the caller passes back
    // updated settings.
    SettingsRow(
        title = "Include photos and videos",
        sub = if (settings.includeMedia)
            "With photos and videos, automatic backups wait for Wi-Fi and charging."
        else
            "Messages only: automatic backups run on any connection.",
        trailing = {
            Toggle(
                checked = settings.includeMedia,
                onChange = onIncludeMedia,
                label = "Include photos and videos in backups",
            )
        },
    )
}
