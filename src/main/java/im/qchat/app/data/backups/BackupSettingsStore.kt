package im.qchat.app.data.backups

/** Persists the backup settings. */
interface BackupSettingsStore {
    /**
     * The return type is non-null, so settings must be returned even if none were saved.
     */
    fun load(): BackupSettings
    fun save(settings: BackupSettings)
}
