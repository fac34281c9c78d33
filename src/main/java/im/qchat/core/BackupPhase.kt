/*
 * Lists the three stages of a backup: records, media and finishing.
 */
package im.qchat.core

enum class BackupPhase {
    RECORDS,
    MEDIA,
    FINISHING;

    companion object
}
