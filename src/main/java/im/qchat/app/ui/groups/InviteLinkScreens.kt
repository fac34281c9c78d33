/*
 * Builds two Compose screens for group invite links: one where an admin switches a group's link on
 * or off, copies, shares or resets it and answers join requests, and one where a user opens a
 * pasted link, sees a group preview and asks to join. Each screen is split into a container and a
 * stateless body. The container remembers a view model keyed by its argument and starts loading in
 * a LaunchedEffect that then keeps collecting repository or core events into the view model. It
 * collects the view model's state and hands the body plain callbacks that launch suspend calls on
 * a composition-scoped coroutine scope. The body renders only from that state, and the preview
 * functions at the end feed it fixed sample data.
 */
package im.qchat.app.ui.groups

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.data.groups.AskState
import im.qchat.app.data.groups.InviteLink
import im.qchat.app.data.groups.JoinRequester
import im.qchat.app.data.groups.LinkPreview
import im.qchat.app.ui.components.Avatar
import im.qchat.app.ui.components.QBackground
import im.qchat.app.ui.components.QButton
import im.qchat.app.ui.components.QButtonKind
import im.qchat.app.ui.components.QButtonSize
import im.qchat.app.ui.components.QIcon
import im.qchat.app.ui.components.QIcons
import im.qchat.app.ui.components.GlassCard
import im.qchat.app.ui.components.SectionLabel
import im.qchat.app.ui.components.Spinner
import im.qchat.app.ui.core
import im.qchat.app.ui.settings.RowsCard
import im.qchat.app.ui.settings.ToggleRow
import im.qchat.app.ui.theme.Brand
import im.qchat.app.ui.theme.QAppearance
import im.qchat.app.ui.theme.QChatTheme
import im.qchat.app.ui.theme.QPalettes
import im.qchat.core.QException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.filter

/**
 * Invite link screens: [InviteLinkScreen] is the admin's manage screen for a group's invite link,
 * [JoinGroupLinkScreen] previews a pasted invite link and lets the user ask to join.
 */

private val sampleLink = InviteLink(
    "qchat://group?l=Kq3hX9bWm2Lr8sTq&k=Zx9&v=1",
    "https://chat.example/g/#l=Kq3hX9bWm2Lr8sTq0aBcDe&k=Zx9mQ4vR7tYp2sLk8wHn3jFg6dCb5aE1&v=1",
)

/**
 * Two waiting requesters used by the manage-screen previews, so the request list shows two rows
 * with one divider between them.
 */
private val sampleRequests = listOf(
    JoinRequester("a1b2c3d4", "dana", "Dana Frost", null, 1L),
    JoinRequester("e5f6a7b8", "eli", null, null, 2L),
)

private val samplePreview = LinkPreview(title = "Book club", memberCount = 42)

/**
 * The InviteLinkScreen container. [groupId] / [title] identify the group.
 */
@Composable
fun InviteLinkScreen(groupId: String, title: String, onBack: () -> Unit) {
    val repo = core().inviteLinks
    // The view model is remembered per groupId, so a new groupId builds a fresh one; remember
    // keeps it only while this screen stays in composition.
    val vm = remember(groupId) { InviteLinkViewModel(repo, groupId, inviteLinkErrorText) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Keyed on groupId: load runs first, then the collect suspends for the life of the effect, so
    // refreshes keep coming until groupId changes or the screen leaves composition and the effect
    // is cancelled.
    LaunchedEffect(groupId) {
        vm.load()
        // React to join-request changes for this group.
        repo.requestChanges.filter { it == groupId }.collect { vm.refreshRequests() }
    }
    val state by vm.state.collectAsState()
    // The "copied" flag auto-clears after 1.8 s.
    LaunchedEffect(state.copied) {
        if (state.copied) {
            delay(1800)
            vm.copied(false)
        }
    }
    // System back goes to the same onBack as the header, so both exits behave alike.
    BackHandler(onBack = onBack)

    // Each callback that calls a suspend view-model method launches on the remembered scope, so
    // in-flight toggles, resets and answers are cancelled when this screen leaves composition.
    InviteLinkContent(
        state = state,
        title = title,
        onBack = onBack,
        onToggle = { scope.launch { vm.setOn(it) } },
        onCopy = { link ->
            clipboard.setText(AnnotatedString(link.webUrl))
            vm.copied(true)
        },
        onShare = { link ->
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                // The shared text is built by InviteText.shareText from the group title and the
                // web URL, the same URL that copy puts on the clipboard.
                putExtra(Intent.EXTRA_TEXT, InviteText.shareText(title, link.webUrl))
            }
            context.startActivity(Intent.createChooser(intent, "Share invite link"))
        },
        onReset = { scope.launch { vm.reset() } },
        onAnswer = { r, approved -> scope.launch { vm.answer(r, approved) } },
        onClearError = vm::clearError,
        onDismissNotAdded = vm::clearNotAdded,
    )
}

/** stateless body of the invite-link manage screen. */
@Composable
fun InviteLinkContent(
    state: InviteLinkState,
    title: String,
    onBack: () -> Unit,
    onToggle: (Boolean) -> Unit,
    onCopy: (InviteLink) -> Unit,
    onShare: (InviteLink) -> Unit,
    onReset: () -> Unit,
    onAnswer: (JoinRequester, Boolean) -> Unit,
    onClearError: () -> Unit,
    onDismissNotAdded: () -> Unit,
) {
    // The two confirmation flags live here rather than in the view model, so they reset to closed
    // whenever this body is recreated.
    var resetOpen by remember { mutableStateOf(false) }
    var offOpen by remember { mutableStateOf(false) }

    QBackground {
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            PageHeader("Invite link", onBack)

            if (state.loading) {
                Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                    Spinner()
                }
                // Returning from the Column lambda hides everything below the spinner, but the
                // modals after the Column are still composed while loading.
                return@Column
            }

            // Link on/off toggle; turning it off asks for confirmation first.
            RowsCard {
                ToggleRow(
                    label = "Invite with link",
                    description = if (state.on) "Anyone with the link can ask to join"
                    else "Turn on to create or reuse a link",
                    checked = state.on,
                    onCheckedChange = { on ->
                        if (on) {
                            // Turning the link on acts at once, while turning it off only opens
                            // the confirm dialog; the switch stays checked because it follows
                            // state.on, not the gesture.
                            onToggle(true)
                        } else {
                            offOpen = true
                        }
                    },
                )
            }
            state.error?.let { err ->
                Text(
                    err, Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                    color = Brand.danger, fontSize = 12.sp,
                    textAlign = TextAlign.Center, lineHeight = 16.sp,
                )
                // Keyed on the error text, so a different message restarts the clear timer, while
                // the same text staying on screen does not restart it.
                LaunchedEffect(err) { clearErrorAfterDelay(onClearError) }
            }

            state.link?.let { link ->
                GlassCard(Modifier.fillMaxWidth(), contentPadding = PaddingValues(16.dp)) {
                    InviteLinkGlassCardComposable(link, title, state, onCopy, onShare)(this)
                }
                RowsCard {
                    // This only opens the reset confirmation; the reset itself runs from the
                    // modal's confirm action.
                    QButton("Reset link", { resetOpen = true }, kind = QButtonKind.Ghost, size = QButtonSize.Sm)
                }

                // The header text is built by InviteText.requests from the number of waiting
                // requests.
                SectionLabel(InviteText.requests(state.requests.size), Modifier.padding(top = 8.dp))
                if (state.requests.isEmpty()) {
                    GlassCard(Modifier.fillMaxWidth()) {
                        Text(
                            "When someone asks to join, you can approve or decline.",
                            color = Brand.dim, fontSize = 12.sp, textAlign = TextAlign.Center, lineHeight = 17.sp,
                        )
                    }
                } else {
                    RowsCard {
                        // A divider goes above every row except the first, so N requests get N-1
                        // dividers; two requests give one.
                        state.requests.forEachIndexed { i, r ->
                            if (i > 0) HorizontalDivider(color = Brand.line, thickness = 1.dp)
                            // busy is one flag for the whole state, so while any answer is in
                            // progress every row's buttons reflect it, not just the row that was
                            // tapped.
                            RequestRow(r, busy = state.busy, onAnswer = { onAnswer(r, it) })
                        }
                    }
                }
            }
            Text(
                "The link's key never reaches Q Chat servers. They only see an encrypted preview.",
                Modifier.fillMaxWidth().padding(top = 4.dp),
                color = Brand.dim, fontSize = 11.sp,
                textAlign = TextAlign.Center, lineHeight = 17.sp,
            )
        }
    }

    // Both dialogs sit outside QBackground so they can cover the whole screen; confirming reset
    // calls onReset, which the container turns into a launched vm.reset.
    ConfirmModal(
        open = resetOpen,
        title = "Reset link?",
        text = "The current link stops working at once. People who have it can't use it any more.",
        confirmLabel = "Reset",
        onDismiss = { resetOpen = false },
        onConfirm = { onReset() },
    )
    ConfirmModal(
        open = offOpen,
        title = "Turn off invite link?",
        text = "The link stops working and waiting requests are dropped.",
        confirmLabel = "Turn off",
        onDismiss = { offOpen = false },
        onConfirm = { onToggle(false) },
    )
    // The not-added dialog is driven by state.notAdded, and dismissing it goes back to the view
    // model through onDismissNotAdded.
    NotAddedModal(state.notAdded, onDismissNotAdded)
}

@Composable
internal fun RequestRow(r: JoinRequester, busy: Boolean, onAnswer: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Avatar(r.title, size = 36.dp, imagePath = r.avatarPath)
        // The @username line is shown only when it differs from the title.
        Column(Modifier.weight(1f)) {
            Text(
                r.title, color = Brand.text, fontSize = 14.sp, lineHeight = 20.sp,
                overflow = TextOverflow.Ellipsis, maxLines = 1,
            )
            // The username becomes "@name" and is dropped if it equals the title or is null; for
            // username "dana" and title "Dana Frost", "@dana" is shown under the title.
            r.username?.let { "@$it" }?.takeIf { it != r.title }?.let {
                Text(it, color = Brand.dim, fontSize = 11.sp, lineHeight = 16.sp, maxLines = 1)
            }
        }
        // Decline is disabled while busy, and Approve shows its loading look instead.
        QButton("Decline", { onAnswer(false) }, kind = QButtonKind.Ghost, enabled = !busy, size = QButtonSize.Sm, fullWidth = false)
        QButton("Approve", { onAnswer(true) }, loading = busy, size = QButtonSize.Sm, fullWidth = false)
    }
}

// ─── Join by link ─────────────────────────────────────────────────────────────

/** The JoinGroupLinkScreen container ([url] = the pasted invite link). */
@Composable
fun JoinGroupLinkScreen(url: String, onBack: () -> Unit, onOpenGroup: (String) -> Unit) {
    val c = core()
    val repo = c.inviteLinks
    val vm = remember(url) {
        // The view model gets a predicate that is true only for QException.NotFound, so it can
        // treat that failure apart from other errors.
        JoinLinkViewModel(repo, url, inviteLinkErrorText) { it is QException.NotFound }
    }
    val scope = rememberCoroutineScope()
    LaunchedEffect(url) {
        vm.load()
        // Let the view model follow core events.
        c.events.collect { vm.onEvent(it) }
    }
    val state by vm.state.collectAsState()
    // Once joined, reload until the preview carries the group id.
    LaunchedEffect(state.status) {
        // Keyed on status, so this fires at most once per status change: a switch to Joined with
        // no groupId yet triggers one reload.
        if (state.status == AskState.Joined && state.preview?.groupId == null) vm.load()
    }
    BackHandler(onBack = onBack)

    JoinGroupLinkContent(
        state = state,
        onBack = onBack,
        onAsk = { scope.launch { vm.ask() } },
        onOpenGroup = onOpenGroup,
        onRetry = { scope.launch { vm.load() } },
    )
}

/** stateless body — loading, gone, invalid link or the preview card. */
@Composable
fun JoinGroupLinkContent(
    state: JoinLinkState,
    onBack: () -> Unit,
    onAsk: () -> Unit,
    onOpenGroup: (String) -> Unit,
    onRetry: () -> Unit,
) {
    QBackground {
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            PageHeader("Join group", onBack)
            Spacer(Modifier.height(12.dp))

            val p = state.preview
            // The spinner shows only when nothing is loaded yet; a reload while a preview exists,
            // such as the one after joining, keeps the card on screen.
            if (state.loading && p == null) {
                Box(Modifier.fillMaxWidth().padding(48.dp), contentAlignment = Alignment.Center) { Spinner() }
                return@Column
            }
            // gone is checked before the preview, so an inactive link shows this card even when a
            // preview is present.
            if (state.gone) {
                GlassCard(Modifier.fillMaxWidth(), contentPadding = PaddingValues(20.dp)) {
                    Text(
                        "This invite link is no longer active.",
                        color = Brand.text, fontSize = 14.sp,
                        textAlign = TextAlign.Center, lineHeight = 20.sp,
                    )
                    Text(
                        "Ask the group admin for a fresh one.",
                        color = Brand.dim, fontSize = 12.sp,
                        textAlign = TextAlign.Center, lineHeight = 18.sp,
                    )
                    Spacer(Modifier.height(8.dp))
                    QButton("Back", onBack, kind = QButtonKind.Ghost, size = QButtonSize.Sm)
                }
                return@Column
            }
            // With loading done and no preview, the view-model error is shown if there is one,
            // otherwise a generic invalid-link text, and Try again calls load again.
            if (p == null) {
                GlassCard(Modifier.fillMaxWidth(), contentPadding = PaddingValues(20.dp)) {
                    Text(
                        state.error ?: "This invite link isn't valid.",
                        color = Brand.danger, fontSize = 14.sp,
                        textAlign = TextAlign.Center, lineHeight = 20.sp,
                    )
                    Spacer(Modifier.height(8.dp))
                    QButton("Try again", onRetry, kind = QButtonKind.Ghost, size = QButtonSize.Sm)
                }
                return@Column
            }
            // p is non-null here after the checks above, so the card can read its fields directly.
            PreviewCard(state, p, onBack, onAsk, onOpenGroup)
        }
    }
}

/**
 * The group preview card: avatar, name, member count, then one of "You're in this group" with
 * "Open group", the request-sent state, the approved/joining state, or "Ask to join"; followed by
 * the privacy line.
 */
@Composable
private fun PreviewCard(
    state: JoinLinkState,
    p: LinkPreview,
    onBack: () -> Unit,
    onAsk: () -> Unit,
    onOpenGroup: (String) -> Unit,
) {
    GlassCard(Modifier.fillMaxWidth(), contentPadding = PaddingValues(20.dp)) {
        Column(
            Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // A blank group title falls back to "Group", both for the avatar and for the name line
            // below.
            Avatar(p.title.ifBlank { "Group" }, size = 96.dp, imagePath = p.photoPath)
            Spacer(Modifier.height(4.dp))
            Text(p.title.ifBlank { "Group" }, color = Brand.text, fontSize = 22.sp, fontWeight = FontWeight.Light, textAlign = TextAlign.Center, lineHeight = 28.sp)
            Text("Group · ${InviteText.members(p.memberCount)}", color = Brand.dim, fontSize = 12.sp, lineHeight = 16.sp)
            Spacer(Modifier.height(12.dp))
            val groupId = p.groupId
            // Branch order matters: a known groupId wins over any status, so a Pending status with
            // a groupId still shows "You're in this group"; every other status, including Joined
            // while groupId is still null, lands in the else branch.
            when {
                // Already a member.
                groupId != null -> {
                    Text("You're in this group", color = Brand.text, fontSize = 14.sp, fontWeight = FontWeight.Medium, lineHeight = 20.sp)
                    Spacer(Modifier.height(4.dp))
                    QButton("Open group", { onOpenGroup(groupId) }, size = QButtonSize.Md)
                }
                // Request sent.
                state.status == AskState.Pending -> {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        QIcon(QIcons.check, tint = Brand.accent, size = 18.dp)
                        Text("Request sent", color = Brand.text, fontSize = 15.sp, fontWeight = FontWeight.Medium, lineHeight = 21.sp)
                    }
                    // The sent line is built by InviteText.sent from the raw title, not the
                    // "Group" fallback.
                    Text(InviteText.sent(p.title), color = Brand.dim, fontSize = 12.sp, textAlign = TextAlign.Center, lineHeight = 18.sp)
                    Spacer(Modifier.height(4.dp))
                    QButton("Done", onBack, kind = QButtonKind.Ghost, size = QButtonSize.Md)
                }
                // Approved, waiting for the join to complete.
                state.status == AskState.Approved -> {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Spinner(size = 16.dp)
                        Text("Approved. Joining…", color = Brand.text, fontSize = 14.sp, lineHeight = 20.sp)
                    }
                }
                else -> {
                    // Declined shows a refusal line here and hides the Ask button further down, so
                    // that state has no action in this card.
                    if (state.status == AskState.Declined) {
                        Text("Your request wasn't approved.", color = Brand.danger, fontSize = 13.sp, textAlign = TextAlign.Center, lineHeight = 19.sp)
                    }
                    Text(
                        "An admin approves everyone who asks to join.",
                        color = Brand.dim, fontSize = 12.sp, textAlign = TextAlign.Center, lineHeight = 18.sp,
                    )
                    state.error?.let { Text(it, color = Brand.danger, fontSize = 12.sp, textAlign = TextAlign.Center, lineHeight = 17.sp) }
                    Spacer(Modifier.height(4.dp))
                    if (state.status != AskState.Declined) {
                        // The button is enabled by canAsk from the state and shows loading while
                        // busy.
                        QButton("Ask to join", onAsk, enabled = state.canAsk, loading = state.busy, size = QButtonSize.Md)
                    }
                }
            }
        }
    }
    // This line is emitted after the card, in the caller's Column, so it appears below the card as
    // a sibling.
    Text(
        "Members and messages are end-to-end encrypted. Q Chat servers never see them.",
        Modifier.fillMaxWidth().padding(top = 4.dp),
        color = Brand.dim, fontSize = 11.sp, textAlign = TextAlign.Center, lineHeight = 17.sp,
    )
}

// ─── Previews ─────────────────────────────────────────────────────────────────

@Composable private fun InviteLinkSample(state: InviteLinkState) = InviteLinkContent(
    state, "Book club", onBack = {}, onToggle = {},
    onCopy = {}, onShare = {}, onReset = {}, onAnswer = { _, _ -> },
    onClearError = {}, onDismissNotAdded = {},
)

/** link on, two requests waiting. */
@Preview @Composable private fun InviteLinkOnDarkPreview() = QChatTheme(QAppearance(QPalettes.quantum)) {
    // loading is set to false here, since InviteLinkState starts loading and would show only the
    // spinner.
    InviteLinkSample(InviteLinkState(loading = false, link = sampleLink, requests = sampleRequests))
}

/** link on — Glacier palette. */
@Preview @Composable private fun InviteLinkOnGlacierPreview() = QChatTheme(QAppearance(QPalettes.glacier)) {
    // Same state as the dark preview but under the Glacier palette.
    InviteLinkSample(InviteLinkState(loading = false, link = sampleLink, requests = sampleRequests))
}

/** link off. */
@Preview @Composable private fun InviteLinkOffDarkPreview() = QChatTheme(QAppearance(QPalettes.quantum)) {
    // Only loading is turned off here, so the link and requests stay at the state's defaults.
    InviteLinkSample(InviteLinkState(loading = false))
}

/** the ask card. */
@Preview @Composable private fun JoinAskDarkPreview() = QChatTheme(QAppearance(QPalettes.quantum)) {
    // The four positional lambdas map in order to onBack, onAsk, onOpenGroup and onRetry.
    JoinGroupLinkContent(JoinLinkState(loading = false, preview = samplePreview), {}, {}, {}, {})
}

/** the request-sent card. */
@Preview @Composable private fun JoinSentGlacierPreview() = QChatTheme(QAppearance(QPalettes.glacier)) {
    // The status is set on the preview copy, not on the state itself.
    JoinGroupLinkContent(JoinLinkState(loading = false, preview = samplePreview.copy(status = AskState.Pending)), {}, {}, {}, {})
}

/** the link is no longer active. */
@Preview @Composable private fun JoinGoneDarkPreview() = QChatTheme(QAppearance(QPalettes.quantum)) {
    // gone is checked before the preview, so this renders the inactive-link card even though a
    // preview is supplied.
    JoinGroupLinkContent(JoinLinkState(loading = false, preview = samplePreview, gone = true), {}, {}, {}, {})
}
