/*
 * Closed set of backup destinations, so a `when` over it must cover all four cases.
 */
package im.qchat.core

sealed class BackupTarget {
    data class File(val path: String, val staging: String) : BackupTarget() {
        companion object
    }

    data class FileDescriptor(val fd: Int, val staging: String) : BackupTarget() {
        companion object
    }

    data class Folder(val path: String) : BackupTarget() {
        companion object
    }

    /**
     * Singleton case that carries no data.
     */
    object Server : BackupTarget()

    companion object
}
