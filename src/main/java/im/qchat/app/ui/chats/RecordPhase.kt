package im.qchat.app.ui.chats

/** Phase of the press-and-hold voice recorder. */
internal enum class RecordPhase { Idle, Holding, Locked }
