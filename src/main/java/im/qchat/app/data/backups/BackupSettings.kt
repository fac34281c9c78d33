package im.qchat.app.data.backups

/**
 * Where, whether and how often message history is saved.
 *
 * The destinations are separate switches, so both may be on at once.
 */
data class BackupSettings(
    val server: Boolean = false,
    /** The folder's URI, or null if no folder is set. */
    val folderUri: String? = null,
    val folderName: String? = null,
    val includeMedia: Boolean = true,
    val frequency: BackupFrequency = BackupFrequency.Daily,
) {
    /**
     * Only folderUri counts for the folder destination; a folderName without a URI does not.
     */
    val anyDestination: Boolean get() = server || folderUri != null
}
