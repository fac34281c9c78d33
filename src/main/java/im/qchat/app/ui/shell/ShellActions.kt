package im.qchat.app.ui.shell

/**
 * Named callbacks the shell invokes to open screens and start actions.
 */
class ShellActions(
    val openChat: (ByteArray, String?) -> Unit,
    val openContact: (ByteArray) -> Unit,
    val linkDevice: () -> Unit,
    val editProfile: () -> Unit,
    val startCall: (ByteArray, Boolean) -> Unit,
    val newGroup: () -> Unit = {},
    val openGroup: (String) -> Unit = {},
    val devices: () -> Unit = {},
    val backups: () -> Unit = {},
    val newPrivateNote: () -> Unit = {},
    val privateNotes: () -> Unit = {},
)
