package im.qchat.app.data.backups

/** What a backup run is currently doing. */
enum class BackupStage { Records, Media, Finishing }
