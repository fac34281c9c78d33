package im.qchat.app.ui.chats

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import im.qchat.app.ui.components.QButton
import im.qchat.app.ui.components.QButtonSize

/** The small button that sets [adding] to start a new chat. */
@Composable
fun StartChatButton(adding: MutableState<Boolean>) {
    // Only sets the flag true; nothing here resets it to false.
    QButton(
        text = "Start a chat",
        onClick = { adding.value = true },
        size = QButtonSize.Sm,
        fullWidth = false,
    )
}
