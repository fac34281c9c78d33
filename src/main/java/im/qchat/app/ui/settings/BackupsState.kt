package im.qchat.app.ui.settings

import im.qchat.app.data.backups.BackupSettings
import im.qchat.app.data.backups.LastBackupItem

/** State of the Backups screen. */
data class BackupsState(
    val loading: Boolean = true,
    val paid: Boolean? = null,
    val hasKey: Boolean = true,
    val separateCode: Boolean = false,
    val last: List<LastBackupItem> = emptyList(),
    val settings: BackupSettings = BackupSettings(),
    val busy: Boolean = false,
    val error: String? = null,
    val notice: String? = null,
    /** A freshly created backup code. */
    val newCode: NewBackupCode? = null,
) {
    /**
     * Takes the first match, so list order decides which entry counts.
     */
    val lastServer: LastBackupItem? get() = last.firstOrNull { it.destination == "server" }
    /**
     * Any destination other than "server" counts as a folder, so an unknown destination value also
     * lands here.
     */
    val lastFolder: LastBackupItem? get() = last.firstOrNull { it.destination != "server" }
    /** First backup in the list, folder or server. */
    val newest: LastBackupItem? get() = last.firstOrNull()
    /**
     * Backing up needs both a key and at least one enabled destination.
     */
    val canBackUp: Boolean get() = hasKey && settings.anyDestination
}
