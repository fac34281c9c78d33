package im.qchat.app.data.backups

/** Settings store that only keeps the value in memory. */
class MemoryBackupSettingsStore(
    var value: BackupSettings = BackupSettings(),
) : BackupSettingsStore {
    override fun load(): BackupSettings = value

    /**
     * Keeps the given instance itself, and load returns it as is.
     */
    override fun save(s: BackupSettings) {
        value = s
    }
}
