package im.qchat.core

/**
 * Sealed, so a `when` over File, Folder and Server needs no else branch.
 */
sealed class RestoreSource {
    /** Restore from a backup file on disk. */
    data class File(val `path`: kotlin.String) : RestoreSource() {
        companion object
    }
    /** Restore from a local folder. */
    data class Folder(val `path`: kotlin.String) : RestoreSource() {
        companion object
    }
    /** Restore from the server. */
    object Server : RestoreSource()

    companion object
}
