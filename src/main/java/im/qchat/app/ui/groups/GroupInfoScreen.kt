/*
 * Shows one group's info page and owns every modal it opens. GroupInfoScreen builds a
 * GroupInfoViewModel per group, loads it, then keeps collecting group changes, and renders
 * GroupInfoContentBody from the view model's state. The body reports taps as GroupOp values, which
 * are run in a coroutine against the view model, or flips shared MutableState flags that this
 * function reads to open the edit, add-members, member, mute, notification, leave and delete
 * modals. Navigation away goes through GroupInfoActions, and only after the view model reports
 * success. The "new members are admins" choice lives in AppPrefs on this phone, not in the group.
 */
package im.qchat.app.ui.groups

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.data.groups.GroupDetails
import im.qchat.app.data.groups.GroupInviteAction
import im.qchat.app.data.groups.GroupMember
import im.qchat.app.ui.chats.MUTED_ALWAYS
import im.qchat.app.ui.components.QBackground
import im.qchat.app.ui.components.QButton
import im.qchat.app.ui.components.QButtonKind
import im.qchat.app.ui.components.QButtonSize
import im.qchat.app.ui.components.QIcons
import im.qchat.app.ui.components.QInput
import im.qchat.app.ui.components.QModal
import im.qchat.app.ui.core
import im.qchat.app.ui.settings.AppPrefs
import im.qchat.app.ui.settings.copyIntoApp
import im.qchat.app.ui.settings.CustomNotificationsModal
import im.qchat.app.ui.settings.friendlyError
import im.qchat.app.ui.theme.Brand
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A group's info page: members, the admin's settings, notifications, and leaving. Every change
 * goes through [GroupInfoViewModel]; the page reloads whenever the group changes.
 */
@Composable
fun GroupInfoScreen(groupId: String, actions: GroupInfoActions) {
    val c = core()
    // Keyed on groupId, so a new view model, and a fresh state, is made only when another group is
    // shown; recompositions keep the same one.
    val vm = remember(groupId) { GroupInfoViewModel(c.groups, groupId, ::friendlyError) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val prefs = AppPrefs.of(context)
    // A picked photo is copied into the app, as NewGroupScreen does, and becomes the group's photo.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch { withContext(Dispatchers.IO) { copyIntoApp(context, uri) }?.let { vm.setPhoto(it) } }
    }
    // load() runs before the collect, so the page fills even if no change is ever emitted; the
    // effect stays suspended in collect and is cancelled when groupId changes or the screen leaves
    // composition.
    LaunchedEffect(groupId) {
        vm.load()
        GroupIdFlow(c.groups.changes, groupId).collect(LoadOnEmit(vm))
    }
    // g is null until the view model has a group, and every group-dependent modal below is skipped
    // until then.
    val state by vm.state.collectAsState()
    val g = state.group
    // Only an admin sees the invite link; it is read again whenever the page comes back.
    var inviteLink by remember { mutableStateOf<String?>(null) }
    // Keyed on amAdmin and active, so the link is fetched again when either flips. A failed fetch
    // becomes null through runCatching, the same as not being an admin or the group being
    // inactive.
    LaunchedEffect(g?.amAdmin, g?.active) {
        inviteLink = if (g?.amAdmin == true && g.active) runCatching { c.inviteLinks.link(groupId)?.webUrl }.getOrNull() else null
    }
    // These flags are created here and handed to the body, so the body can open a modal while this
    // function decides what the modal shows and does.
    val editing = remember { mutableStateOf(false) }
    val repairOpen = remember { mutableStateOf(false) }
    val adding = remember { mutableStateOf(false) }
    val sheetFor = remember { mutableStateOf<GroupMember?>(null) }
    val muteOpen = remember { mutableStateOf(false) }
    val customOpen = remember { mutableStateOf(false) }
    val leaveOpen = remember { mutableStateOf(false) }
    val deleteOpen = remember { mutableStateOf(false) }
    BackHandler(onBack = actions.onBack)

    QBackground {
        GroupInfoContentBody(
            onBack = actions.onBack,
            state = state,
            onDo = { op ->
                scope.launch {
                    // Each GroupOp runs inside scope.launch, because the view model calls it makes
                    // suspend.
                    when (op) {
                        GroupOp.RetryPending -> vm.retryPending()
                        // Deleting or blocking the invitation takes the group away.
                        is GroupOp.Invite -> if (vm.respondInvite(op.action) && op.action != GroupInviteAction.Join) actions.onLeftGroup()
                        // Uses g as it was at this composition; nothing happens when the group has
                        // no movedTo.
                        GroupOp.OpenMovedTo -> g?.movedTo?.let(actions.onOpenGroup)
                        is GroupOp.Pending -> if (op.cancel) vm.remove(GroupMember(op.accountId, null))
                        // A repair that yields a new group opens it.
                        is GroupOp.RepairTo -> vm.repair()?.takeIf { it != groupId }?.let(actions.onOpenGroup)
                        is GroupOp.SetPolicy -> prefs.setNewMembersAreAdmins(groupId, op.newMembersAreAdmins)
                        is GroupOp.Access -> vm.setAccess(op.editInfo, op.addMembers, op.send)
                        is GroupOp.Timer -> vm.setTimer(op.seconds.toInt())
                    }
                }
            },
            onMemberQuery = vm::setMemberQuery,
            editing = editing,
            onClearError = vm::clearError,
            repairOpen = repairOpen,
            adding = adding,
            sheetFor = sheetFor,
            inviteLink = inviteLink,
            onInviteLink = { actions.onOpenInviteLink(g?.title.orEmpty()) },
            muteOpen = muteOpen,
            customOpen = customOpen,
            leaveOpen = leaveOpen,
            deleteOpen = deleteOpen,
        )
    }

    // The member, mute, leave and delete modals all need the group's details, so none of them
    // render while g is null; NotAddedModal sits outside this block.
    if (g != null) {
        // The modal closes only when editInfo returns true; on failure it stays open and shows
        // state.error under the description.
        EditInfoModal(
            editing.value, g, state.busy, state.error, onClose = { editing.value = false },
            onPhoto = { pickPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
            onRemovePhoto = { scope.launch { vm.setPhoto(null) } },
        ) { title, description ->
            scope.launch { if (vm.editInfo(title, description)) editing.value = false }
        }
        AddMembersModal(adding.value, state, onClose = { adding.value = false }) { ids ->
            scope.launch {
                // On failure the modal stays open with the picks intact. After success, the admin
                // step reads vm.state.value at that moment, not the state captured at composition.
                if (!vm.addMembers(ids)) return@launch
                adding.value = false
                // With "New members are admins" on, the members just added are made admins.
                if (groupId in prefs.newAdminGroups.value) vm.state.value.group?.members?.filter { it.accountId in ids }?.forEach { vm.setAdmin(it, true) }
            }
        }
        // A non-null sheetFor shows the action sheet for that member; every action clears it
        // first, so the sheet closes before the suspend call starts.
        sheetFor.value?.let { m ->
            val can = vm.actionsFor(m)
            val close = { sheetFor.value = null }
            QModal(open = true, title = m.title, onClose = close) {
                // can.message governs both Message and View profile together.
                if (can.message) {
                    // The subtitle falls back to the member's title when there is no handle.
                    MemberActionRow(QIcons.chats, "Message", m.handle ?: m.title) { close(); actions.onOpenChat(m.accountId, m.title) }
                    MemberActionRow(QIcons.contacts, "View profile", "Safety number, shared media") { close(); actions.onOpenContact(m.accountId) }
                }
                if (can.makeAdmin) MemberActionRow(QIcons.shield, "Make admin", "Can edit the group and manage members") { close(); scope.launch { vm.setAdmin(m, true) } }
                if (can.removeAdmin) MemberActionRow(QIcons.shield, "Remove as admin", "Stays a member") { close(); scope.launch { vm.setAdmin(m, false) } }
                // Removal uses ActionRow with danger set, unlike the admin rows, which use
                // MemberActionRow.
                if (can.remove) ActionRow(QIcons.close, "Remove from group", "They can't read what's sent after", danger = true) { close(); scope.launch { vm.remove(m) } }
            }
        }
        QModal(open = muteOpen.value, title = "Mute notifications", onClose = { muteOpen.value = false }) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The end instant is worked out at tap time; 0 unmutes, -1 (all bits set) mutes until turned back on.
                listOf("For 1 hour" to 3_600_000L, "For 8 hours" to 28_800_000L, "For 1 week" to 604_800_000L, "Until I turn it back on" to MUTED_ALWAYS, "Unmute" to 0L)
                    .forEach { (label, span) ->
                        QButton(label, {
                            muteOpen.value = false
                            // A positive span becomes an absolute end time: with now at 1,000,000
                            // ms, "For 1 hour" sends 3,601,000. Spans of 0 or less are passed
                            // unchanged, then converted to ULong, so the negative MUTED_ALWAYS
                            // becomes the largest ULong.
                            scope.launch { vm.setMuted((if (span > 0) System.currentTimeMillis() + span else span).toULong()) }
                        }, kind = QButtonKind.Ghost, size = QButtonSize.Md)
                    }
            }
        }
        CustomNotificationsModal(customOpen.value, groupId, g.title, group = true, onClose = { customOpen.value = false })
        // The last admin leaving hands the group to the earliest-joined member.
        val heir = if (leaveOpen.value) vm.heirIfLastAdmin() else null
        // One modal serves both cases: an active group is left, an inactive one is deleted. The
        // heir is only worked out while the modal is open.
        ConfirmModal(
            open = leaveOpen.value,
            title = if (g.active) "Leave ${g.title}?" else "Delete ${g.title}?",
            text = if (!g.active) "The chat and its messages are removed from this phone."
            else "You won't get new messages from this group." + (heir?.let { " ${it.title} becomes an admin." } ?: ""),
            confirmLabel = if (g.active) "Leave" else "Delete",
            onDismiss = { leaveOpen.value = false },
            onConfirm = { scope.launch { if (if (g.active) vm.leave() else vm.deleteChat()) actions.onLeftGroup() } },
        )
        // A separate confirmation from the leave modal, always calling deleteChat whatever
        // g.active is.
        ConfirmModal(
            open = deleteOpen.value,
            title = "Delete ${g.title}?",
            text = "The group and its messages are removed. This can't be undone.",
            confirmLabel = "Delete",
            onDismiss = { deleteOpen.value = false },
            onConfirm = { scope.launch { if (vm.deleteChat()) actions.onLeftGroup() } },
        )
    }
    // Rendered whether or not the group has loaded; clearNotAdded is how it is dismissed.
    NotAddedModal(state.notAdded, vm::clearNotAdded)
}

/** The group's photo, name and description, for those who may edit them. */
@Composable
private fun EditInfoModal(
    open: Boolean, g: GroupDetails, busy: Boolean, error: String?, onClose: () -> Unit, onPhoto: () -> Unit, onRemovePhoto: () -> Unit,
    onSave: (String, String) -> Unit,
) {
    // Keyed on open, so the fields are reseeded from the current group each time the modal opens
    // or closes, and unsaved edits are dropped on close.
    var title by remember(open) { mutableStateOf(g.title) }
    var description by remember(open) { mutableStateOf(g.description) }
    QModal(open = open, title = "Edit group", onClose = onClose) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The label and the Remove button both depend on whether avatarPath is set.
            QButton(if (g.avatarPath == null) "Choose photo" else "Change photo", onPhoto, Modifier.weight(1f), kind = QButtonKind.Ghost, size = QButtonSize.Sm)
            if (g.avatarPath != null) QButton("Remove photo", onRemovePhoto, Modifier.weight(1f), kind = QButtonKind.Danger, size = QButtonSize.Sm)
        }
        Spacer(Modifier.height(8.dp))
        QInput(title, { title = it }, label = "Group name")
        Spacer(Modifier.height(8.dp))
        QInput(description, { description = it }, label = "Description (optional)", error = error, singleLine = false, minLines = 2)
        Spacer(Modifier.height(16.dp))
        // The save button shows busy while any view model call is in flight.
        QButton("Save", { onSave(title, description) }, loading = busy, size = QButtonSize.Md)
    }
}

/** Pick contacts to add, up to the room left under the member cap. */
@Composable
private fun AddMembersModal(open: Boolean, state: GroupInfoState, onClose: () -> Unit, onAdd: (List<String>) -> Unit) {
    // Reset on every open or close, so a reopened modal starts with no one picked.
    var picked by remember(open) { mutableStateOf(emptyList<String>()) }
    QModal(open = open, title = "Add members", onClose = onClose) {
        if (state.addable.isEmpty()) {
            Text("Everyone you could add is already here.", color = Brand.dim, fontSize = 12.sp, lineHeight = 17.sp)
        }
        // Only picks still present in state.addable count as chosen, so an id that has left the
        // list drops out of the shown selection.
        val chosen = state.addable.filter { it.accountId in picked }
        Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
            // capped turns true once the picks reach roomLeft: with roomLeft 2 and two people
            // picked, every item gets capped = true. A tap toggles, so picking the same id again
            // removes it.
            state.addable.forEach { contact ->
                NewGroupContactItem(contact, chosen, capped = picked.size >= state.roomLeft) { id ->
                    picked = if (id in picked) picked - id else picked + id
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        // Disabled with no picks; with three picks the label reads "Add 3".
        QButton(if (picked.isEmpty()) "Pick people" else "Add ${picked.size}", { onAdd(picked) }, enabled = picked.isNotEmpty(), loading = state.busy, size = QButtonSize.Md)
    }
}

/** Whether members added from now on become admins: no group setting holds this, so this phone keeps it per group. */
internal val GroupDetails.newMembersAreAdmins: Boolean
    /**
     * A composable getter: it collects the per-group set from AppPrefs, so callers recompose when
     * this group is added to or removed from it.
     */
    @Composable get() = id in AppPrefs.of(LocalContext.current).newAdminGroups.collectAsState().value

/** Whether extra @words notify in this group: no setting holds them, so it reads off. */
internal val GroupDetails.mentionWords: Boolean get() = false
