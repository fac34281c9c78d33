/*
 * Shows a small button whose click sets the caller's adding flag to true; nothing here ever sets
 * it back to false.
 */
package im.qchat.app.ui.chats

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import im.qchat.app.ui.components.QButton
import im.qchat.app.ui.components.QButtonSize

@Composable
fun AddContactButton(adding : MutableState<Boolean>) {
    QButton("Add contact", { adding.value = true }, size = QButtonSize.Sm)
}
