/*
 * Holds the counts and byte totals of a finished backup, all unsigned 64-bit.
 */
package im.qchat.core

data class BackupResult(
    var createdAt: ULong,
    var messages: ULong,
    var mediaFiles: ULong,
    var mediaBytes: ULong,
    var uploadedBytes: ULong,
    var reusedMedia: ULong,
    var storedBytes: ULong,
) {
    companion object
}
