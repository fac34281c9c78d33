/*
 * Renders the group info panel from a GroupInfoState snapshot: identity, error line, invite,
 * status, migration and repair cards, a filterable member list, pending members, admin settings,
 * notifications and leave/delete actions. The composable keeps no state of its own except the
 * scroll position. Dialogs and sheets open only by writing to MutableState flags the caller passes
 * in, and every change to the group leaves as a GroupOp through onDo. Search text goes up through
 * onMemberQuery and comes back as state.memberQuery, which filters members at render time. Which
 * sections appear depends on the group's flags: active, accepted, amAdmin, canEditInfo,
 * canAddMembers, needsRepair, movedTo and status.
 */
package im.qchat.app.ui.groups

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.data.groups.GroupMember
import im.qchat.app.data.groups.GroupStatus
import im.qchat.app.ui.chats.muteLabel
import im.qchat.app.ui.components.Avatar
import im.qchat.app.ui.components.GlassCard
import im.qchat.app.ui.components.QButton
import im.qchat.app.ui.components.QButtonKind
import im.qchat.app.ui.components.QButtonSize
import im.qchat.app.ui.components.QIcon
import im.qchat.app.ui.components.QIcons
import im.qchat.app.ui.components.QInput
import im.qchat.app.ui.components.SectionLabel
import im.qchat.app.ui.components.Spinner
import im.qchat.app.ui.settings.RowDivider as Divider
import im.qchat.app.ui.settings.SettingsRow
import im.qchat.app.ui.settings.RowsCard
import im.qchat.app.ui.settings.ToggleRow
import im.qchat.app.ui.settings.customNotificationsHint
import im.qchat.app.ui.theme.Brand

/**
 * The MutableState parameters are flags owned by the caller. This body only sets them, and apart
 * from repairOpen, which it toggles, and sheetFor, which receives the tapped member, it only sets
 * them to true. Closing whatever they open is left to the caller.
 */
@Composable
internal fun GroupInfoContentBody(
    onBack: () -> Unit,
    state: GroupInfoState,
    onDo: (GroupOp) -> Unit,
    onMemberQuery: (String) -> Unit,
    editing: MutableState<Boolean>,
    onClearError: () -> Unit,
    repairOpen: MutableState<Boolean>,
    adding: MutableState<Boolean>,
    sheetFor: MutableState<GroupMember?>,
    inviteLink: String?,
    onInviteLink: () -> Unit,
    muteOpen: MutableState<Boolean>,
    customOpen: MutableState<Boolean>,
    leaveOpen: MutableState<Boolean>,
    deleteOpen: MutableState<Boolean>,
) {
    // The bar insets come before verticalScroll, so they stay fixed outside the scrolling area.
    // The padding after verticalScroll, including the 32dp bottom, scrolls with the content.
    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The header is drawn in every case, including while loading and when the group is
        // missing, so the user can always go back.
        PageHeader(
            title = "Group info",
            onBack = onBack,
        )

        val g = state.group
        // With no group there are two cases: a spinner while state.loading is true, and the
        // not-on-device message otherwise. Nothing else is drawn, so every later section can use g
        // as non-null.
        if (g == null) {
            Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                if (state.loading) {
                    Spinner()
                } else {
                    Text(
                        "This group isn't on this device.",
                        fontSize = 13.sp,
                        color = Brand.dim,
                    )
                }
            }
        } else {
            Column(
                Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Avatar(
                    name = g.title,
                    size = 96.dp,
                    imagePath = g.avatarPath,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = g.title,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Light,
                    color = Brand.text,
                    textAlign = TextAlign.Center,
                    lineHeight = 28.sp,
                )
                Text(
                    text = "Group · ${GroupText.members(g.memberCount)}",
                    fontSize = 12.sp,
                    color = Brand.dim,
                    lineHeight = 16.sp,
                )
                // The description is shown only when it contains non-whitespace characters; a
                // value of only spaces is hidden.
                if (g.description.isNotBlank()) {
                    Text(
                        text = g.description,
                        fontSize = 13.sp,
                        color = Brand.text,
                        textAlign = TextAlign.Center,
                        lineHeight = 19.sp,
                    )
                }
                // Editing needs both rights and an active group. The button only raises the
                // caller's editing flag.
                if (g.canEditInfo && g.active) {
                    QButton(
                        text = "Edit",
                        onClick = { editing.value = true },
                        kind = QButtonKind.Ghost,
                        size = QButtonSize.Sm,
                    )
                }
            }

            // A null error draws nothing. Tapping the error text calls onClearError, which is the
            // only way to dismiss it from here.
            state.error?.let { err ->
                Text(
                    err,
                    fontSize = 12.sp,
                    color = Brand.danger,
                    textAlign = TextAlign.Center,
                    lineHeight = 16.sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = onClearError),
                )
            }

            // For a group not yet accepted, the invite card's chosen action is wrapped in
            // GroupOp.Invite and sent through the same onDo channel as every other operation.
            if (!g.accepted) {
                StrangerInviteCard(
                    group = g,
                    onDecide = { action -> onDo(GroupOp.Invite(action)) },
                )
            }

            // Only Left and Removed get a notice; every other status falls into the empty branch.
            when (g.status) {
                GroupStatus.Left -> Notice(
                    "You left this group. You can still read its messages here.",
                )
                GroupStatus.Removed -> Notice(
                    "You're no longer in this group. You can still read its messages here.",
                )
                else -> {}
            }

            // The button sends OpenMovedTo without the target. The target value appears only in
            // the text under the button.
            g.movedTo?.let { to ->
                GlassCard(Modifier.fillMaxWidth()) {
                    Column(
                        Modifier.fillMaxWidth().padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            "This group was moved to the new app",
                            fontSize = 11.sp,
                            color = Brand.dim,
                            letterSpacing = 0.9.sp,
                            fontWeight = FontWeight.Medium,
                        )
                        QButton(
                            text = "Open on the new app",
                            onClick = { onDo(GroupOp.OpenMovedTo) },
                            kind = QButtonKind.Primary,
                            size = QButtonSize.Sm,
                        )
                        Text(
                            "Q Chat ${to.orEmpty()} has the latest changes to this group.",
                            fontSize = 11.sp,
                            color = Brand.dim,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }

            // The repair card is hidden once movedTo is set, so a moved group shows the migration
            // card instead.
            if (g.needsRepair && g.movedTo == null) {
                GlassCard(Modifier.fillMaxWidth()) {
                    Row(
                        Modifier.fillMaxWidth().padding(12.dp),
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Box(Modifier.padding(top = 2.dp)) {
                            QIcon(QIcons.refresh, size = 18.dp, tint = Brand.dim)
                        }
                        Column(Modifier.weight(1f)) {
                            Text(
                                "This group needs repair",
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Medium,
                                color = Brand.text,
                            )
                            Text(
                                "${g.title} is missing encryption state your other device has. Ask it to re-send the group key: on that device, tap '${g.title}' in Groups, open this panel, and tap 'Re-send group key'.",
                                fontSize = 11.sp,
                                color = Brand.dim,
                                lineHeight = 16.sp,
                            )
                            // The label follows repairOpen. For example, when repairOpen is false
                            // the button reads "How to re-send"; a tap sets it to true, the label
                            // becomes "Hide steps", and the extra steps text below appears.
                            QButton(
                                text = if (repairOpen.value) "Hide steps" else "How to re-send",
                                onClick = { repairOpen.value = !repairOpen.value },
                                kind = QButtonKind.Ghost,
                                size = QButtonSize.Xs,
                            )
                            if (repairOpen.value) {
                                Text(
                                    "On your other device: More → Groups → '${g.title}' → open this panel → Re-send group key. Messages will catch up once this device re-joins.",
                                    fontSize = 11.sp,
                                    color = Brand.dim,
                                    lineHeight = 16.sp,
                                )
                            }
                        }
                    }
                }
            }

            SectionLabel(
                text = "Members · ${g.memberCount}",
                modifier = Modifier.padding(top = 8.dp),
            )

            // The search box appears only above 8 members: a count of 9 shows it, 8 does not. The
            // filter below reads state.memberQuery whether or not the box is shown.
            if (g.memberCount > 8) {
                QInput(
                    value = state.memberQuery,
                    onValueChange = onMemberQuery,
                    placeholder = "Search members",
                    icon = QIcons.search,
                )
            }

            RowsCard {
                // The query is trimmed and lowercased, and each field is lowercased too, so
                // matching is a case-insensitive substring test. For example, " Ann " becomes
                // "ann" and matches the display name "Joanna". An empty query keeps the full list.
                val q = state.memberQuery.trim().lowercase()
                val filtered = if (q.isEmpty()) g.members
                    else g.members.filter {
                        // A member without a display name or username can still match on the other
                        // one, or on the account id.
                        (it.displayName?.lowercase()?.contains(q) ?: false) ||
                            (it.username?.lowercase()?.contains(q) ?: false) ||
                            it.accountId.lowercase().contains(q)
                    }
                // A divider goes before every row except the first, so n rows get n-1 dividers.
                filtered.forEachIndexed { i, m ->
                    if (i > 0) Divider()
                    // currentUserId is looked up in the unfiltered list, so it stays the same even
                    // when the search hides the user's own row. It is empty if no member has isMe.
                    // Rows are tappable only while the group is active; otherwise onClick is null.
                    MemberRowUI(
                        row = m,
                        currentUserId = g.members.firstOrNull { it.isMe }?.accountId.orEmpty(),
                        amAdmin = g.amAdmin,
                        onClick = if (g.active) { { sheetFor.value = m } } else null,
                    )
                }
                // The add row is hidden while a search query is present, even for users who may
                // add members.
                if (g.canAddMembers && q.isEmpty()) {
                    Divider()
                    SettingsRow(
                        title = "Add to this group…",
                        sub = "Pick from your chats",
                        onClick = { adding.value = true },
                    )
                }
            }

            // The pending section appears only when the list is non-empty, and its count comes
            // from pending.size.
            if (g.pending.isNotEmpty()) {
                SectionLabel(
                    text = "Waiting to join · ${g.pending.size}",
                    modifier = Modifier.padding(top = 8.dp),
                )
                RowsCard { PendingMembersSection(g, onDo) }
            }

            // Settings appear only for admins of an active group.
            if (g.amAdmin && g.active) {
                SectionLabel("Settings", modifier = Modifier.padding(top = 8.dp))
                RowsCard {
                    // With no link yet the subtitle asks the user to tap; once inviteLink is set,
                    // the subtitle shows the link itself. Both cases call onInviteLink.
                    ActionRow(
                        icon = QIcons.send, title = "Copy own invite link",
                        subtitle = inviteLink ?: "Tap to create & copy",
                        danger = false, onClick = onInviteLink,
                    )
                    Divider()
                    // RepairTo is addressed to the first entry in g.members, in list order. If the
                    // list is empty, nothing is sent.
                    ActionRow(
                        icon = QIcons.refresh,
                        title = "Re-send group key",
                        subtitle = "Repair for ${g.title} when a member can't read this thread",
                        danger = false,
                        onClick = {
                            g.members.firstOrNull()?.accountId
                                ?.let { onDo(GroupOp.RepairTo(it)) }
                        },
                    )
                    Divider()
                    // The switch sends SetPolicy with the new value, but checked comes from
                    // g.newMembersAreAdmins. The switch moves only once the state returns the
                    // changed policy.
                    ToggleRow(
                        label = "New members are admins",
                        description = "On: any member you add can re-key, edit and add others too",
                        checked = g.newMembersAreAdmins,
                        onCheckedChange = { onDo(GroupOp.SetPolicy(it)) },
                    )
                    Divider()
                    // The access section receives the same inviteLink and callback as the copy row
                    // above.
                    GroupAccessSection(inviteLink, onInviteLink, g, onDo)
                }
            }

            // Notification settings are shown for every group, whatever its activity or the user's
            // role.
            SectionLabel("Notifications", modifier = Modifier.padding(top = 8.dp))
            RowsCard {
                // A null muteLabel is shown as the group notifying about everything.
                ActionRow(icon = QIcons.bellOff, title = "Mute notifications", subtitle = muteLabel(g.mutedUntil.toLong()) ?: "This group is notifying you about everything", danger = false, onClick = { muteOpen.value = true })
                Divider()
                // Keyed on the modal's state, so the hint is read again once the modal closes.
                key(customOpen.value) { ActionRow(icon = QIcons.speaker, title = "Custom notifications", subtitle = customNotificationsHint(LocalContext.current, g.id), danger = false, onClick = { customOpen.value = true }) }
                Divider()
                // Only switching on has an effect: it opens the custom-notifications modal.
                // Switching off does nothing here. Because checked follows g.mentionWords, the
                // switch stays where the state puts it.
                ToggleRow(
                    label = "@words · always notify",
                    description = "In a busy group, notify me for these on top of @mentions.",
                    checked = g.mentionWords,
                    onCheckedChange = { on ->
                        if (on) customOpen.value = true
                    },
                )
            }

            // In an active group the first row is Leave, with a subtitle. Otherwise it reads
            // Delete with an empty subtitle. Both variants raise leaveOpen.
            RowsCard {
                ActionRow(
                    icon = QIcons.leave,
                    title = if (g.active) "Leave group" else "Delete group",
                    subtitle = if (g.active) "When you leave, the key is re-wrapped. They can't read what you send after." else "",
                    danger = true,
                    onClick = { leaveOpen.value = true },
                )
                // Admins of an active group also get a separate delete-for-everyone row, which
                // raises deleteOpen instead of leaveOpen.
                if (g.amAdmin && g.active) {
                    Divider()
                    ActionRow(icon = QIcons.trash, title = "Delete group", subtitle = "Remove it for everyone", danger = true, onClick = { deleteOpen.value = true })
                }
            }

            // This footer closes every loaded group, whatever its status or the user's role.
            Text(
                "Members, the group's name, photo and messages are end-to-end encrypted. Q Chat servers never see them.",
                fontSize = 11.sp,
                color = Brand.dim,
                textAlign = TextAlign.Center,
                lineHeight = 17.sp,
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            )
        }
    }
}
