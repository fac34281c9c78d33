/*
 * Shows a pill selector for backup frequency and a small dimmed hint below it, both driven by
 * settings.frequency. A pick goes up through onFrequency, and the pills and hint change only when
 * the caller supplies new settings.
 */
package im.qchat.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.data.backups.BackupFrequency
import im.qchat.app.data.backups.BackupSettings
import im.qchat.app.ui.components.PillOption
import im.qchat.app.ui.components.PillSelect
import im.qchat.app.ui.components.PillSize
import im.qchat.app.ui.theme.Brand

/**
 * The backup frequency pills, one per BackupFrequency entry, plus the hint
 * line beneath them: "Only when you tap Back up now." for Manual, otherwise
 * the nightly idle-time hint.
 */
@Composable
internal fun ColumnScope.FrequencyPillsContent(
    settings: BackupSettings,
    onFrequency: (BackupFrequency) -> Unit,
) {
    // Options are keyed by enum name and onChange maps the name back with valueOf, so each option
    // id must equal its entry's name or valueOf throws.
    PillSelect(
        options = BackupFrequency.entries.map { PillOption(it.name, it.label) },
        value = settings.frequency.name,
        onChange = { onFrequency(BackupFrequency.valueOf(it)) },
        size = PillSize.Sm,
    )
    Spacer(Modifier.height(8.dp))
    // Every frequency other than Manual gets the nightly idle-time hint.
    Text(
        text = if (settings.frequency == BackupFrequency.Manual)
            "Only when you tap Back up now."
        else
            "At night, when the phone is idle.",
        color = Brand.dim,
        fontSize = 11.sp,
        lineHeight = 16.sp,
    )
}
