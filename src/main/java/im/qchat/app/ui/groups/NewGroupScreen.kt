/*
 * Renders the two-step screen for creating a group. A stateful entry point wires a
 * NewGroupViewModel, the system photo picker and Back handling to a stateless content composable,
 * which draws whichever step the state names. Data flows one way: the view model's state flow is
 * collected into a NewGroupState, the content reads every field from it, and user actions return
 * only through the callbacks passed in. The contact list loads once when the screen enters
 * composition. Creation runs in a coroutine tied to the screen, and onCreated fires either at once
 * or when the partial-success modal is dismissed. Previews build NewGroupState by hand so each
 * step renders without the repository.
 */
package im.qchat.app.ui.groups

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.data.groups.CreatedGroup
import im.qchat.app.data.groups.SampleGroups
import im.qchat.app.ui.chats.timerOptions
import im.qchat.app.ui.components.Avatar
import im.qchat.app.ui.components.EmptyState
import im.qchat.app.ui.components.PillOption
import im.qchat.app.ui.components.PillSelect
import im.qchat.app.ui.components.PillSize
import im.qchat.app.ui.components.QBackground
import im.qchat.app.ui.components.QButton
import im.qchat.app.ui.components.QButtonSize
import im.qchat.app.ui.components.QIcon
import im.qchat.app.ui.components.QIcons
import im.qchat.app.ui.components.QInput
import im.qchat.app.ui.components.SectionLabel
import im.qchat.app.ui.components.Spinner
import im.qchat.app.ui.core
import im.qchat.app.ui.theme.Brand
import im.qchat.app.ui.theme.QAppearance
import im.qchat.app.ui.theme.QChatTheme
import im.qchat.app.ui.theme.QPalettes
import kotlinx.coroutines.launch

/**
 * Two-step "new group" flow:
 *
 *   1. PICK    — search and toggle contacts to add.
 *   2. DETAILS — optional photo, name, optional description, disappearing
 *      timer and a members summary (creator + picks).
 *
 * Once the group is created, the contacts that couldn't be added are shown
 * in a modal; dismissing it hands the new group to [onCreated].
 */
@Composable
fun NewGroupScreen(
    onBack: () -> Unit,
    /** Fired with the new group's id and its trimmed title. */
    onCreated: (groupId: String, title: String) -> Unit,
) {
    // The repository is read on every recomposition, but only the value from the first composition
    // reaches the view model, because the view model is remembered.
    val repo = core().groups
    // remember keeps one view model for as long as this call stays in composition, so its state
    // survives recompositions. The lambda turns a thrown error into display text: the exception's
    // message, or its toString() when the message is null.
    val vm = remember { NewGroupViewModel(repo) { it.message ?: it.toString() } }
    // This scope is cancelled when the screen leaves composition, and any photo preparation or
    // create still running is cancelled with it.
    val scope = rememberCoroutineScope()
    // The context is captured here because pickPhoto takes it together with the picked URI.
    val context = LocalContext.current

    // The Unit key runs the load once on entry rather than on every recomposition. It runs again
    // only if the screen leaves composition and comes back.
    LaunchedEffect(Unit) { vm.load() }

    // Every branch below reads this snapshot, and each new state value the view model emits
    // triggers a recomposition.
    val state by vm.state.collectAsState()

    // Photo picker; the picked image is prepared and handed to the VM.
    val pick = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri != null) {
            // A null URI means the picker was cancelled, so no coroutine starts in that case.
            scope.launch {
                // Runs in the screen scope, so leaving the screen while a picked image is being
                // handled cancels that work.
                pickPhoto(vm, context, uri)
            }
        }
    }

    // On the details step Back returns to the picker; otherwise it leaves
    // the screen. Used both for the system Back and the header's back button.
    val back = { if (state.step == NewGroupState.Step.Details) vm.back() else onBack() }
    // While this screen is composed, the system Back is intercepted and routed through the same
    // step-aware lambda as the header arrow.
    BackHandler(onBack = back)

    // Method references pass view model intents to the content, which never sees the view model
    // itself. onPickPhoto asks the picker for images only, and onRemovePhoto clears the photo by
    // passing null. The modal drawn after this call overlays the content whenever state.created is
    // set.
    NewGroupContent(
        state = state,
        onBack = back,
        onQuery = vm::setQuery,
        onToggle = vm::toggle,
        onNext = vm::next,
        onTitle = vm::setTitle,
        onDescription = vm::setDescription,
        onTimer = vm::setTimer,
        onPickPhoto = { pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
        onRemovePhoto = { vm.setPhoto(null) },
        onCreate = {
            scope.launch {
                // The title sent to onCreated is read from the current state at callback time and
                // trimmed, which matches the contract on onCreated. A group some contacts couldn't
                // join is kept in the state and handed over when its modal closes.
                vm.create()?.takeIf { vm.state.value.created == null }?.let { id ->
                    onCreated(id, vm.state.value.title.trim())
                }
            }
        },
    )

    // "Couldn't add these contacts" partial-success modal.
    state.created?.let { ok: CreatedGroup ->
        NotAddedModal(
            failed = ok.notAdded,
            onDone = { onCreated(ok.id, state.title.trim()) },
        )
    }
}

/**
 * Stateless body of [NewGroupScreen]. It takes the full [NewGroupState] plus
 * intent callbacks, so previews can render each step without the repository.
 */
@Composable
internal fun NewGroupContent(
    state: NewGroupState,
    onBack: () -> Unit,
    onQuery: (String) -> Unit,
    onToggle: (accountId: String) -> Unit,
    onNext: () -> Unit,
    onTitle: (String) -> Unit,
    onDescription: (String) -> Unit,
    onTimer: (UInt) -> Unit,
    onPickPhoto: () -> Unit,
    onRemovePhoto: () -> Unit,
    onCreate: () -> Unit,
) {
    // Each field is copied into a local once per recomposition. Here selected is state.picked, the
    // picked contacts with accountId, title and avatarPath. state.selected holds only their
    // account ids, as the sample state shows.
    val cap = state.cap
    val capHit = state.capHit
    val contacts = state.contacts
    val selected = state.picked
    val query = state.query
    val shown = state.shown
    val loading = state.loading
    val error = state.error
    val step = state.step
    val title = state.title
    val description = state.description
    val timer = state.timer
    val busy = state.busy
    val photoPath = state.photoPath
    val titleError = state.titleError
    val canContinue = state.canContinue
    val canCreate = state.canCreate

    QBackground {
        // Status and navigation bar insets are applied first, then imePadding so the footer button
        // rises above the keyboard, then the fixed content padding.
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding()
                .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The right slot shows a step label that GroupText builds from the step, the number of
            // picks and the cap.
            PageHeader(
                title = "New group",
                onBack = onBack,
                right = {
                    Text(
                        text = GroupText.newGroupStepLabel(step, selected.size, cap),
                        color = Brand.soft,
                        fontSize = 10.sp,
                        lineHeight = 14.sp,
                    )
                },
            )

            when (step) {
                // The pick step stacks chips, search, warnings and the weighted list, with the
                // footer button pinned below. The button reads "Pick people" while nothing is
                // picked and is enabled by canContinue.
                NewGroupState.Step.Pick -> {
                    // Selected summary chips
                    if (state.selected.isNotEmpty()) {
                        // The chips appear only once something is picked. The emptiness check uses
                        // the id list, while the loop walks the resolved contacts.
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            for (pick in selected) {
                                // The whole chip is the click target and calls onToggle with the
                                // contact's id, the same intent a list row uses. The close icon
                                // inside is only a visual cue.
                                Row(
                                    Modifier
                                        .clip(CircleShape)
                                        .background(Brand.surface)
                                        .clickable(role = Role.Button) { onToggle(pick.accountId) }
                                        .padding(horizontal = 8.dp, vertical = 4.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                                ) {
                                    Avatar(
                                        name = pick.title,
                                        size = 16.dp,
                                        imagePath = pick.avatarPath,
                                    )
                                    Text(text = pick.title, color = Brand.text, fontSize = 12.sp)
                                    QIcon(
                                        icon = QIcons.close,
                                        size = 10.dp,
                                        tint = Brand.soft,
                                    )
                                }
                            }
                        }
                    }
                    // Search
                    QInput(
                        query,
                        onQuery,
                        icon = QIcons.search,
                        placeholder = "Search by name or @username",
                    )
                    // Cap-warning line
                    if (capHit) {
                        // capHit comes from the state as its own flag, separate from the capped
                        // value computed for the list. GroupText.capReached(cap) supplies the
                        // wording.
                        Text(
                            text = GroupText.capReached(cap),
                            color = Brand.danger,
                            fontSize = 12.sp,
                            lineHeight = 18.sp,
                        )
                    }
                    // Error line
                    error?.let {
                        // The error text has already been formatted by the lambda given to the
                        // view model in NewGroupScreen.
                        Text(text = error, color = Brand.danger, fontSize = 12.sp, lineHeight = 16.sp)
                    }
                    // List
                    Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                        // The branch order matters. Loading is checked first, so a list that is
                        // still empty while loading shows the spinner. An empty contact list is
                        // checked before an empty filter result, so a user with no contacts gets
                        // guidance rather than "Nobody matches".
                        when {
                            loading -> Box(
                                Modifier.fillMaxWidth().padding(24.dp),
                                contentAlignment = Alignment.Center,
                            ) { Spinner() }
                            contacts.isEmpty() -> EmptyState(
                                message = "No contacts yet",
                                hint = "Groups are made with people you've accepted as contacts. Start a chat first.",
                            )
                            // The query is trimmed for display; for example, a query of " ann "
                            // shows "Nobody matches “ann”.".
                            shown.isEmpty() -> Text(
                                text = "Nobody matches “${query.trim()}”.",
                                color = Brand.dim,
                                fontSize = 12.sp,
                                textAlign = TextAlign.Center,
                                modifier = Modifier.fillMaxWidth().padding(top = 24.dp),
                            )
                            else -> {
                                // capped is worked out once for the whole list and passed to every
                                // row. It compares the pick count with GroupText.maxPick(cap); for
                                // example, if maxPick returned 3, three picks would make capped
                                // true for all rows.
                                val capped = selected.size >= GroupText.maxPick(cap)
                                LazyColumn(
                                    Modifier.fillMaxSize(),
                                    verticalArrangement = Arrangement.spacedBy(2.dp),
                                ) {
                                    // Keying rows by accountId keeps each row's identity stable as
                                    // the filter changes. Lazy lists reject a key used twice, so
                                    // account ids in shown must be unique.
                                    items(shown, key = { it.accountId }) { contact ->
                                        NewGroupContactItem(
                                            contact = contact,
                                            selected = selected,
                                            capped = capped,
                                            onToggle = onToggle,
                                        )
                                    }
                                }
                            }
                        }
                    }
                    // Footer: Next
                    QButton(
                        text = if (selected.isEmpty()) "Pick people" else "Next",
                        onClick = onNext,
                        enabled = canContinue,
                        size = QButtonSize.Lg,
                    )
                }

                // On the details step, everything except the error line and the Create button
                // scrolls.
                NewGroupState.Step.Details -> {
                    // weight(1f) gives the scrolling column only the space left after the header
                    // and the footer, so Create stays visible while the form scrolls. The counter
                    // inside counts the trimmed title against 64; for example, "  Book club "
                    // shows "9 / 64".
                    Column(
                        Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        // Optional group photo. Tap the circle to pick from the library.
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(16.dp),
                        ) {
                            // This 72dp circle is the photo button: tapping it runs onPickPhoto,
                            // and the semantics block gives it the "Group photo" description for
                            // accessibility.
                            Box(
                                modifier = Modifier
                                    .size(72.dp)
                                    .clip(CircleShape)
                                    .clickable(role = Role.Button, onClick = onPickPhoto)
                                    .semantics { contentDescription = "Group photo" },
                                contentAlignment = Alignment.Center,
                            ) {
                                // With a photo set, the circle shows it through Avatar. Otherwise
                                // it shows the camera placeholder.
                                if (photoPath != null) {
                                    // A blank title falls back to "Group" as the avatar's name.
                                    Avatar(
                                        name = title.ifBlank { "Group" },
                                        size = 72.dp,
                                        imagePath = photoPath,
                                    )
                                } else {
                                    // The placeholder is a surface-filled circle with a faint
                                    // accent border and a camera icon.
                                    Box(
                                        modifier = Modifier
                                            .size(72.dp)
                                            .clip(CircleShape)
                                            .background(Brand.surface)
                                            .border(1.dp, Brand.accent.copy(alpha = 0.4f), CircleShape),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        QIcon(
                                            icon = QIcons.camera,
                                            size = 24.dp,
                                            tint = Brand.soft,
                                        )
                                    }
                                }
                            }
                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.spacedBy(4.dp),
                            ) {
                                // The caption switches with photoPath, just as the circle and the
                                // link below it do.
                                Text(
                                    text = if (photoPath == null) "Add a group photo (optional)" else "Group photo",
                                    color = Brand.text,
                                    fontSize = 14.sp,
                                    lineHeight = 20.sp,
                                )
                                if (photoPath != null) {
                                    // The remove link exists only while a photo is set, and it
                                    // calls onRemovePhoto.
                                    Text(
                                        text = "Remove photo",
                                        color = Brand.danger,
                                        fontSize = 12.sp,
                                        lineHeight = 16.sp,
                                        modifier = Modifier.clickable(
                                            role = Role.Button,
                                            onClick = onRemovePhoto,
                                        ),
                                    )
                                } else {
                                    // Shown only while no photo is picked, in place of the remove
                                    // link.
                                    Text(
                                        text = "Cropped to a square. Only members can see it.",
                                        color = Brand.dim,
                                        fontSize = 11.sp,
                                        lineHeight = 16.sp,
                                    )
                                }
                            }
                        }

                        // Group name
                        QInput(
                            value = title,
                            onValueChange = onTitle,
                            label = "Group name",
                            error = titleError,
                            placeholder = "Book club",
                        )
                        // Length counter
                        Text(
                            text = "${title.trim().length} / 64",
                            color = Brand.dim,
                            fontSize = 10.sp,
                            lineHeight = 14.sp,
                            textAlign = TextAlign.End,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // Description
                        QInput(
                            value = description,
                            onValueChange = onDescription,
                            label = "Description (optional)",
                            placeholder = "What's this group about?",
                            singleLine = false,
                            minLines = 2,
                            maxLines = 5,
                        )
                        // Disappearing messages
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The timer options come from the shared chat timerOptions list, so
                            // the choices here match those offered in chats.
                            SectionLabel("Disappearing messages")
                            // PillSelect works with string values, so each option uses
                            // seconds.toString(). The current timer is matched by its own string
                            // form, and onChange turns the chosen string back into a UInt with
                            // toUInt.
                            PillSelect(
                                options = timerOptions.map { (seconds, label) ->
                                    PillOption(value = seconds.toString(), label = label)
                                },
                                value = timer.toString(),
                                onChange = { onTimer(it.toUInt()) },
                                size = PillSize.Sm,
                            )
                        }
                        // Members summary (creator + picks).
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The count adds one for the creator; for example, two picks show
                            // "Members · 3".
                            SectionLabel("Members · ${state.picked.size + 1}")
                            FlowRow(
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                // Creator (you), rendered as "You".
                                Row(
                                    Modifier
                                        .clip(CircleShape)
                                        .background(Brand.surface)
                                        .padding(horizontal = 8.dp, vertical = 4.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                                ) {
                                    // The creator chip has no click handler, so it cannot be
                                    // toggled out.
                                    Avatar(name = "You", size = 16.dp)
                                    Text(text = "You", color = Brand.text, fontSize = 12.sp)
                                }
                                // The picked contacts follow the creator, in the same order as the
                                // chips on the pick step.
                                for (pick in selected) {
                                    // Member chips stay clickable here and call onToggle with
                                    // their id, so picks can be changed without going back to the
                                    // pick step.
                                    Row(
                                        Modifier
                                            .clip(CircleShape)
                                            .background(Brand.surface)
                                            .clickable(role = Role.Button) { onToggle(pick.accountId) }
                                            .padding(horizontal = 8.dp, vertical = 4.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                                    ) {
                                        Avatar(
                                            name = pick.title,
                                            size = 16.dp,
                                            imagePath = pick.avatarPath,
                                        )
                                        Text(text = pick.title, color = Brand.text, fontSize = 12.sp)
                                    }
                                }
                            }
                        }
                        // Encryption note
                        Text(
                            text = "Messages in this group are end-to-end encrypted. " +
                                "Q Chat servers never see its name, photo or members' messages.",
                            color = Brand.dim,
                            fontSize = 11.sp,
                            lineHeight = 17.sp,
                        )
                    }

                    // Errors & footer
                    error?.let {
                        // The error line sits outside the scrolling column, so a create failure
                        // stays visible next to the button.
                        Text(
                            text = error,
                            color = Brand.danger,
                            fontSize = 12.sp,
                            lineHeight = 16.sp,
                        )
                    }
                    // busy shows the button's loading state while creation runs, and canCreate
                    // decides whether the button is enabled.
                    QButton(
                        text = "Create",
                        onClick = onCreate,
                        enabled = canCreate,
                        loading = busy,
                        size = QButtonSize.Lg,
                    )
                }
            }
        }
    }
}

/* ------------------------------ Previews ------------------------------ */

/** Sample state on the given step: two sample contacts picked. */
@Composable
private fun NewGroupSample(step: NewGroupState.Step, capHit: Boolean = false) {
    // The sample list must hold at least three contacts, because indices 0 and 2 are picked.
    val c = SampleGroups.contacts
    // A cap of 3 makes the preview's cap warning show a small limit. The title is filled only on
    // the details step, so the pick previews show an empty title.
    val state = NewGroupState(
        loading = false,
        contacts = c,
        selected = listOf(c[0].accountId, c[2].accountId),
        cap = if (capHit) 3 else 100,
        capHit = capHit,
        step = step,
        title = if (step == NewGroupState.Step.Details) "Book club" else "",
        description = "",
    )
    // The eleven no-op lambdas fill the callbacks in parameter order, from onBack through
    // onCreate.
    NewGroupContent(state, {}, {}, {}, {}, {}, {}, {}, {}, {}, {})
}

@Preview(name = "New group · pick · quantum dark")
@Composable
private fun NewGroupPickDarkPreview() {
    // Renders the pick step under the quantum palette, without the cap warning.
    QChatTheme(QAppearance(QPalettes.quantum)) { NewGroupSample(NewGroupState.Step.Pick) }
}

@Preview(name = "New group · pick · glacier light")
@Composable
private fun NewGroupPickGlacierPreview() {
    // capHit = true makes this preview also show the cap-warning line and the smaller cap.
    QChatTheme(QAppearance(QPalettes.glacier)) { NewGroupSample(NewGroupState.Step.Pick, capHit = true) }
}

@Preview(name = "New group · details · quantum dark")
@Composable
private fun NewGroupDetailsDarkPreview() {
    // Renders the details step with the sample title and two picked members.
    QChatTheme(QAppearance(QPalettes.quantum)) { NewGroupSample(NewGroupState.Step.Details) }
}

@Preview(name = "New group · details · glacier light")
@Composable
private fun NewGroupDetailsGlacierPreview() {
    // Renders the same details state under the glacier palette, to check the light colours.
    QChatTheme(QAppearance(QPalettes.glacier)) { NewGroupSample(NewGroupState.Step.Details) }
}
