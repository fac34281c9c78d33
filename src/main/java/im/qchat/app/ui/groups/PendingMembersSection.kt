package im.qchat.app.ui.groups

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import im.qchat.app.data.groups.GroupDetails
import im.qchat.app.ui.components.QIcons
import im.qchat.app.ui.settings.RowDivider

@Composable
fun ColumnScope.PendingMembersSection(g: GroupDetails, onDo: (GroupOp) -> Unit) {
    // Dividers go only between pending rows, so the list never starts with one.
    // Cancel, offered only to an active admin, drops the pending member from the group.
    g.pending.forEachIndexed { i, m -> if (i > 0) RowDivider(); PendingRow(m, { onDo(GroupOp.Pending(m.accountId, true)) }.takeIf { g.amAdmin && g.active }) }
    // Retry appears only when this user may add members and the group is still active.
    if (g.canAddMembers && g.active) {
        RowDivider()
        MemberActionRow(QIcons.timer, "Try again", "They're added by themselves once they update") { onDo(GroupOp.RetryPending) }
    }
}
