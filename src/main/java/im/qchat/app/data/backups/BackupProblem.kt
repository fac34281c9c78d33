package im.qchat.app.data.backups

/** Kinds of problem a backup or restore can hit. */
enum class BackupProblem {
    /**
     * These names become BackupException messages, so renaming one changes that text.
     */
    NotFound,
    WrongKey,
    NoStorage,
    StorageFull,
    Cancelled,
    HasHistory,
    Damaged,
    NoKey,
}
