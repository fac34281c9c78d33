/*
 * Three unsigned counts (restored, failed, pending) that QClient.restoreBackupMedia lifts.
 */
package im.qchat.core

data class MediaRestoreResult(
    var restored: ULong,
    var failed: ULong,
    var pending: ULong,
) {
    companion object
}
