package im.qchat.app.ui.chats

// Group call navigation: starting a new group call or joining an ongoing one
class GroupCallNav(
    val start: (video: Boolean, voice: Boolean) -> Unit,
    val join: (roomName: String, video: Boolean) -> Unit,
    val open: () -> Unit,
)
