package im.qchat.app.call

// The phases of a one-to-one call as shown by the shell.
enum class CallPhase { Calling, Incoming, Connecting, Connected, Reconnecting, Ended }
