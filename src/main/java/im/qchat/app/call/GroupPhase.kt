package im.qchat.app.call

// The phases of a group call as shown by the shell.
enum class GroupPhase { Starting, Ringing, Joining, InCall, Reconnecting, Ended }
