/*
 * Lays out two settings rows with a divider between them. The invite-link row's trailing slot is
 * the toggle, which shares the caller's state, onToggle and offOpen. The second row is the fixed
 * approval row.
 */
package im.qchat.app.ui.groups

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import im.qchat.app.ui.settings.RowDivider
import im.qchat.app.ui.settings.SettingsRow

internal class InviteLinkRowsComposable(
    private val state: InviteLinkState,
    private val onToggle: (Boolean) -> Unit,
    private val offOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(rows: ColumnScope) {
        SettingsRow(
            title = "Invite link",
            sub = "Anyone with the link can ask to join. An admin approves every request.",
            trailing = { InviteLinkOnToggleComposable(state, onToggle, offOpen)() },
        )
        RowDivider()
        SettingsRow(
            title = "Approve new members",
            sub = "Always on: an admin approves everyone who asks to join.",
            trailing = approveNewMembersContent,
        )
    }
}
