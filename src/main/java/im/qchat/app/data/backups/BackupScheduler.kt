package im.qchat.app.data.backups

/** Schedules backup runs for the given settings. */
interface BackupScheduler {
    /**
     * Takes the whole settings, including frequency, whose days is 0 for Manual.
     */
    fun schedule(settings: BackupSettings)
}
