package im.qchat.core

/** When and where the last backup was made. */
data class LastBackup(
    var destination: String,
    var at: ULong,
    var storedBytes: ULong,
    var messages: ULong,
    var mediaFiles: ULong,
) {
    /**
     * Empty companion, giving LastBackup a type-level target for extension functions.
     */
    companion object
}
