package im.qchat.app.data.backups

/** How often backups run; [days] is 0 when they are only run by hand. */
enum class BackupFrequency(val label: String, val days: Long) {
    Daily("Daily", 1),
    Weekly("Weekly", 7),
    /**
     * Manual's days value of 0 marks that no automatic runs happen.
     */
    Manual("Manual only", 0)
}
