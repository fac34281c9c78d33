/*
 * Enumerates eight backup error kinds, such as a wrong key, full storage or cancellation.
 */
package im.qchat.core

enum class BackupError {

    NOT_FOUND,

    WRONG_KEY,

    NO_STORAGE,

    STORAGE_FULL,

    CANCELLED,

    HAS_HISTORY,

    DAMAGED,

    NO_KEY;

    companion object
}
