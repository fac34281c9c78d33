package im.qchat.app.ui.chats

// Granted media access level
enum class MediaAccess { Full, Partial, None }
