/*
 * Renders a group's access settings as an optional invite-link row, three permission rows and a
 * disappearing-messages picker, separated by dividers. Every choice goes back to the caller as a
 * GroupOp through onDo, and the shown values come only from g.
 */
package im.qchat.app.ui.groups

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.data.groups.GroupDetails
import im.qchat.app.ui.chats.timerOptions
import im.qchat.app.ui.components.PillOption
import im.qchat.app.ui.components.PillSelect
import im.qchat.app.ui.components.PillSize
import im.qchat.app.ui.settings.RowDivider
import im.qchat.app.ui.settings.SettingsRow
import im.qchat.app.ui.theme.Brand

@Composable
fun ColumnScope.GroupAccessSection(inviteLink: String?, onInviteLink: () -> Unit, g: GroupDetails, onDo: (GroupOp) -> Unit) {
    // The invite-link row and its trailing divider appear only when inviteLink is non-null.
    if (inviteLink != null) { SettingsRow("Invite link", inviteLink, onInviteLink); RowDivider() }
    // Each access row sends an Access op that names only the setting it changes.
    AccessRow("Edit group info", g.settings.editInfo) { onDo(GroupOp.Access(editInfo = it)) }; RowDivider()
    AccessRow("Add members", g.settings.addMembers) { onDo(GroupOp.Access(addMembers = it)) }; RowDivider()
    AccessRow("Send messages", g.settings.send) { onDo(GroupOp.Access(send = it)) }; RowDivider()
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Disappearing messages", color = Brand.text, fontSize = 14.sp, lineHeight = 20.sp)
        // Options are keyed by the timer value's string form, so expireTimer is matched as text
        // and the chosen key is parsed back with toUInt.
        PillSelect(timerOptions.map { (s, l) -> PillOption(s.toString(), l) }, g.settings.expireTimer.toString(), { onDo(GroupOp.Timer(it.toUInt(), null)) }, size = PillSize.Sm)
    }
}
