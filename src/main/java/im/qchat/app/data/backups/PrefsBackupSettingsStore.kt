/*
 * Stores BackupSettings as separate keys in a private SharedPreferences file. load rebuilds the
 * settings and uses a default for each absent key, and save writes all five fields in one edit.
 */
package im.qchat.app.data.backups

import android.content.Context

/** Backup settings kept in SharedPreferences. */
class PrefsBackupSettingsStore(context: Context) : BackupSettingsStore {
    private val sp = context.getSharedPreferences("qchat_backup_prefs", Context.MODE_PRIVATE)

    override fun load(): BackupSettings =
        BackupSettings(
            server = sp.getBoolean("server", false),
            folderUri = sp.getString("folder_uri", null),
            folderName = sp.getString("folder_name", null),
            includeMedia = sp.getBoolean("include_media", true),
            frequency = runCatching { BackupFrequency.valueOf(sp.getString("frequency", null) ?: "") }
                .getOrDefault(BackupFrequency.Daily),
        )

    override fun save(s: BackupSettings) {
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        sp.edit()
            .putBoolean("server", s.server)
            .putString("folder_uri", s.folderUri)
            .putString("folder_name", s.folderName)
            .putBoolean("include_media", s.includeMedia)
            .putString("frequency", s.frequency.name)
            .apply()
    }
}
