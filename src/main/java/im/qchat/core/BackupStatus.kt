/*
 * Reports whether a key exists, whether a separate code is set, and the recent backups.
 */
package im.qchat.core

data class BackupStatus(
    var hasKey: Boolean,
    var separateCode: Boolean,
    var last: List<LastBackup>,
) {
    companion object
}
