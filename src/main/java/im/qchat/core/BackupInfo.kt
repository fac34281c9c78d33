/*
 * Summarizes a backup's creation time, app version, record count and media totals.
 */
package im.qchat.core

data class BackupInfo(
    var createdAt: ULong,
    var appVersion: kotlin.String,
    var records: ULong,
    var mediaFiles: ULong,
    var mediaBytes: ULong,
) {
    companion object
}
