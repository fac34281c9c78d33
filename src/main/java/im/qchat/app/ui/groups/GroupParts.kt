/*
 * Reusable Compose pieces for the group screens: a page header, two modals, action and access
 * rows, a notice card, an invitation card, member and waiting-member rows, and a contact item for
 * the new-group picker. None of these pieces keeps state of its own. Each draws from the values it
 * is given and reports taps upward through its lambdas, so the caller owns every decision and
 * every open or selected flag. The modals open from a caller-held boolean or list, and they close
 * only when the caller changes that value in its dismiss callback.
 */
package im.qchat.app.ui.groups

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.data.groups.GroupAccess
import im.qchat.app.data.groups.GroupContact
import im.qchat.app.data.groups.GroupDetails
import im.qchat.app.data.groups.GroupInviteAction
import im.qchat.app.data.groups.GroupMember
import im.qchat.app.data.groups.NotAddedMember
import im.qchat.app.ui.components.Avatar
import im.qchat.app.ui.components.GlassCard
import im.qchat.app.ui.components.PillOption
import im.qchat.app.ui.components.PillSelect
import im.qchat.app.ui.components.PillSize
import im.qchat.app.ui.components.QButton
import im.qchat.app.ui.components.QButtonKind
import im.qchat.app.ui.components.QButtonSize
import im.qchat.app.ui.components.QIcon
import im.qchat.app.ui.components.QIconDef
import im.qchat.app.ui.components.QIcons
import im.qchat.app.ui.components.QModal
import im.qchat.app.ui.components.QToggle
import im.qchat.app.ui.settings.SettingsRow
import im.qchat.app.ui.theme.Brand

/** A sub-page header: back arrow, title, and an optional slot on the right. */
@Composable
fun PageHeader(title: String, onBack: () -> Unit, right: (@Composable () -> Unit)? = null) {
    // The row has a fixed height of 44dp. The title takes all leftover width through weight(1f),
    // so the right slot keeps its natural size and a long title ends in an ellipsis instead of
    // pushing the slot off screen.
    Row(
        Modifier.fillMaxWidth().height(44.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Clipping to a circle before clickable keeps the touch ripple round. The semantics label
        // gives screen readers a name for this icon-only button.
        Box(
            Modifier
                .size(40.dp)
                .clip(CircleShape)
                .clickable(role = Role.Button, onClick = onBack)
                .semantics { contentDescription = "Back" },
            contentAlignment = Alignment.Center,
        ) {
            QIcon(QIcons.back, size = 22.dp, tint = Brand.text)
        }
        Text(
            title, Modifier.weight(1f), color = Brand.text, fontSize = 18.sp, fontWeight = FontWeight.Medium,
            lineHeight = 24.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        // With no right slot, nothing is drawn after the title, and the title still fills the
        // remaining width.
        right?.invoke()
    }
}

/** Asks before doing something; confirming runs [onConfirm], then closes through [onDismiss]. */
@Composable
fun ConfirmModal(
    open: Boolean,
    title: String,
    text: String,
    confirmLabel: String,
    destructive: Boolean = true,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Visibility comes entirely from open. QModal's close path goes to onDismiss, so closing
    // without confirming never runs onConfirm.
    QModal(open = open, title = title, onClose = onDismiss) {
        Text(text, color = Brand.text, fontSize = 14.sp, lineHeight = 21.sp)
        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            QButton("Cancel", onDismiss, Modifier.weight(1f), kind = QButtonKind.Ghost, size = QButtonSize.Md, fullWidth = false)
            // Confirming runs the action first and then dismisses. destructive = true picks the
            // Danger style, and false picks Primary.
            QButton(
                confirmLabel, { onConfirm(); onDismiss() }, Modifier.weight(1f),
                kind = if (destructive) QButtonKind.Danger else QButtonKind.Primary,
                size = QButtonSize.Md, fullWidth = false,
            )
        }
    }
}

/** Says who couldn't be added and why; open while [failed] is not empty. */
@Composable
fun NotAddedModal(failed: List<NotAddedMember>, onDone: () -> Unit) {
    // Whether the modal is open depends only on the list. onDone must leave failed empty, or the
    // modal stays open.
    QModal(open = failed.isNotEmpty(), title = GroupText.notAddedTitle(failed), onClose = onDone) {
        Text(GroupText.notAddedText(failed), color = Brand.text, fontSize = 14.sp, lineHeight = 21.sp)
        Spacer(Modifier.height(16.dp))
        QButton("OK", onDone, size = QButtonSize.Md)
    }
}

/** A tappable row with an icon, a title and a one-line explanation; [danger] paints it red. */
@Composable
fun ActionRow(icon: QIconDef, title: String, subtitle: String, danger: Boolean, onClick: () -> Unit) {
    // This tint colours only the title. In the plain form the icon uses Brand.soft, so the icon
    // and the title differ in colour unless danger is set.
    val tint = if (danger) Brand.danger else Brand.text
    Row(
        Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onClick).padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        QIcon(icon, size = 20.dp, tint = if (danger) Brand.danger else Brand.soft)
        Column(Modifier.weight(1f)) {
            Text(title, color = tint, fontSize = 14.sp, lineHeight = 20.sp)
            // An empty subtitle drops the second line altogether, so the row shrinks to one line
            // of text.
            if (subtitle.isNotEmpty()) {
                Text(subtitle, color = Brand.dim, fontSize = 11.sp, lineHeight = 16.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/** [ActionRow] in its plain (not dangerous) form, for member lists. */
@Composable
fun MemberActionRow(icon: QIconDef, title: String, subtitle: String, onClick: () -> Unit) =
    ActionRow(icon, title, subtitle, danger = false, onClick = onClick)

/** Who may do one thing in the group: everyone or only admins. */
@Composable
fun AccessRow(label: String, value: GroupAccess, onChange: (GroupAccess) -> Unit) {
    // The option keys are the enum constant names, so valueOf turns the chosen key straight back
    // into a GroupAccess.
    SettingsRow(label, trailing = {
        PillSelect(
            listOf(PillOption(GroupAccess.All.name, "Everyone"), PillOption(GroupAccess.Admins.name, "Admins")),
            value.name, { onChange(GroupAccess.valueOf(it)) }, size = PillSize.Sm,
        )
    })
}

/** A quiet centred note on a card. */
@Composable
fun Notice(text: String) {
    GlassCard(Modifier.fillMaxWidth()) {
        Text(text, Modifier.fillMaxWidth(), color = Brand.dim, fontSize = 12.sp, textAlign = TextAlign.Center, lineHeight = 17.sp)
    }
}

/** The invitation to a group not yet accepted: join, delete it, or block who sent it. */
@Composable
fun StrangerInviteCard(group: GroupDetails, onDecide: (GroupInviteAction) -> Unit) {
    GlassCard(Modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("You were invited to ${group.title}", color = Brand.text, fontSize = 14.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center, lineHeight = 20.sp)
            Text(
                "Members see your name and photo once you join. Until then nobody knows you've seen this.",
                color = Brand.dim, fontSize = 12.sp, textAlign = TextAlign.Center, lineHeight = 17.sp,
            )
            // Weight(1f) on each button gives the three buttons equal widths. Each button only
            // reports its GroupInviteAction, and the card does not hide or change itself.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                QButton("Block", { onDecide(GroupInviteAction.Block) }, Modifier.weight(1f), kind = QButtonKind.Danger, size = QButtonSize.Sm, fullWidth = false)
                QButton("Delete", { onDecide(GroupInviteAction.Delete) }, Modifier.weight(1f), kind = QButtonKind.Ghost, size = QButtonSize.Sm, fullWidth = false)
                QButton("Join", { onDecide(GroupInviteAction.Join) }, Modifier.weight(1f), size = QButtonSize.Sm, fullWidth = false)
            }
        }
    }
}

/** One member of the group: "You" for this account, and an Admin tag for admins. */
@Composable
fun MemberRowUI(row: GroupMember, currentUserId: String, amAdmin: Boolean, onClick: (() -> Unit)?) {
    // Either the isMe flag or an id match is enough to treat the row as this account.
    val me = row.isMe || row.accountId == currentUserId
    // The row is clickable only when onClick is non-null. A null onClick leaves it inert, with no
    // ripple and no button role.
    Row(
        Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Avatar(name = row.title, size = 36.dp, imagePath = row.avatarPath, official = row.official)
        Column(Modifier.weight(1f)) {
            Text(if (me) "You" else row.title, color = Brand.text, fontSize = 14.sp, lineHeight = 20.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The handle is shown only when it exists and differs from the title, so the same text
            // never appears twice.
            row.handle?.takeIf { it != row.title }?.let {
                Text(it, color = Brand.dim, fontSize = 11.sp, lineHeight = 16.sp, maxLines = 1)
            }
        }
        // The Admin tag shows for any admin, including this account's own row.
        if (row.isAdmin) Text("Admin", color = Brand.accent, fontSize = 11.sp, lineHeight = 16.sp)
        // Only an admin gets a menu on other members.
        if (amAdmin && !me && onClick != null) Text("›", color = Brand.dim, fontSize = 16.sp, lineHeight = 24.sp)
    }
}

/** Someone waiting to be added, with why they wait. */
@Composable
fun PendingRow(m: NotAddedMember, onCancel: (() -> Unit)? = null) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The avatar is dimmed to 60% and gets no image path, so waiting members look apart from
        // members who have joined.
        Avatar(name = m.label, size = 36.dp, modifier = Modifier.alpha(0.6f))
        Column(Modifier.weight(1f)) {
            Text(m.label, color = Brand.text, fontSize = 14.sp, lineHeight = 20.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(GroupText.waitingWhy(m), color = Brand.dim, fontSize = 11.sp, lineHeight = 16.sp)
        }
        // The Cancel button appears only when a cancel callback is supplied.
        onCancel?.let { QButton("Cancel", it, kind = QButtonKind.Ghost, size = QButtonSize.Xs, fullWidth = false) }
    }
}

/** A contact in the new-group picker; past the cap, only the ones already picked respond. */
@Composable
fun NewGroupContactItem(contact: GroupContact, selected: List<GroupContact>, capped: Boolean, onToggle: (accountId: String) -> Unit) {
    // Selection is matched by accountId, not by object equality, so a re-created contact with the
    // same id still counts as picked.
    val on = selected.any { it.accountId == contact.accountId }
    // For example, with capped = true, an unpicked contact is disabled and drawn at half opacity.
    // A picked one stays enabled so it can still be unpicked, which frees a place under the cap.
    val enabled = on || !capped
    Row(
        Modifier
            .fillMaxWidth()
            .clip(CircleShape)
            .clickable(enabled = enabled, role = Role.Checkbox) { onToggle(contact.accountId) }
            .alpha(if (enabled) 1f else 0.5f)
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Avatar(name = contact.title, size = 36.dp, imagePath = contact.avatarPath, official = contact.official)
        Column(Modifier.weight(1f)) {
            Text(contact.title, color = Brand.text, fontSize = 14.sp, lineHeight = 20.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            contact.handle?.takeIf { it != contact.title }?.let {
                Text(it, color = Brand.dim, fontSize = 11.sp, lineHeight = 16.sp, maxLines = 1)
            }
        }
        // The check circle is filled and outlined in accent when picked. When not picked it is
        // transparent with a line-coloured border.
        Box(
            Modifier
                .size(22.dp)
                .clip(CircleShape)
                .background(if (on) Brand.accent else Color.Transparent)
                .border(1.dp, if (on) Brand.accent else Brand.line, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            if (on) QIcon(QIcons.check, size = 14.dp, tint = Brand.onAccent)
        }
    }
}

/** The "Approve new members" switch: always on, so it can't be changed. */
internal val approveNewMembersContent: @Composable () -> Unit = {
    QToggle(checked = true, onCheckedChange = {}, enabled = false, contentDescription = "Approve new members")
}
