package im.qchat.app.ui.chats

// Group call navigation: starting a new group call or joining an ongoing one
class GroupCallNav(
    val onStartCall: (video: Boolean, voice: Boolean) -> Unit,
    val onJoinCall: (roomName: String, video: Boolean) -> Unit,
    val onReturnToCall: () -> Unit,
)
