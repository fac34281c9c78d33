/*
 * Shows this client's key-transparency status in three places: a Settings row, a workspace banner
 * that appears only when needed, and a modal sheet. All of them read KtStatus from core.client.
 * The row and the banner each get their status from rememberKtStatus and each keep their own open
 * flag and reload counter; closing the sheet increments that counter so the caller fetches the
 * status again. The sheet keeps its own status, checking flag and note, and connects Check now,
 * Copy proof and Dismiss to core.client. It then hands plain values and callbacks to
 * KeyTransparencyContent, which draws the body and one ProblemCard per problem. Summary, banner,
 * mode and problem wording, and the alarm decision, come from KeyTransparencyText.
 */
package im.qchat.app.ui.settings

import android.content.res.Configuration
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.ui.core
import im.qchat.app.ui.components.QButton
import im.qchat.app.ui.components.QButtonKind
import im.qchat.app.ui.components.QButtonSize
import im.qchat.app.ui.components.QIcon
import im.qchat.app.ui.components.QIcons
import im.qchat.app.ui.components.QModal
import im.qchat.app.ui.theme.Brand
import im.qchat.app.ui.theme.QAppearance
import im.qchat.app.ui.theme.QChatTheme
import im.qchat.app.ui.theme.QPalettes
import im.qchat.core.KtProblem
import im.qchat.core.KtStatus
import kotlinx.coroutines.launch

/**
 * Key-transparency surfaces.
 *
 * Three pieces:
 *  - [KeyTransparencyRow] — an always-visible Settings row with a status summary.
 *  - [KeyTransparencyBanner] — a quiet in-workspace banner that only appears when
 *    something needs attention; tapping it opens the "What we found" sheet.
 *  - [KeyTransparencySheet] — "What we found": this client's KT status, a Check-now
 *    action, copyable signed proof, and dismiss.
 *
 * The user-facing wording lives in the [KeyTransparencyText] object.
 */

/**
 * Fetches this client's KT status on [reload] and refreshes it on every core event,
 * so the consuming row/banner stays live. Returns null until the first status
 * fetch resolves, or when it fails. One implementation shared by
 * [KeyTransparencyRow] and [KeyTransparencyBanner].
 */
@Composable
private fun rememberKtStatus(reload: Int = 0): KtStatus? {
    val core = core()
    // Held across recompositions, so the last fetched status stays visible between fetches; it
    // starts null, which callers read as "not known yet".
    val status = remember { mutableStateOf<KtStatus?>(null) }
    // Keyed on reload, so this effect restarts whenever the caller increments it. For example,
    // reload going from 0 to 1 after the sheet closes causes a fresh fetch. Any exception becomes
    // null, replacing any earlier good status.
    LaunchedEffect(reload) { status.value = runCatching { core.client.ktStatus() }.getOrNull() }
    LaunchedEffect(Unit) {
        // The collection runs for as long as the caller stays composed. Each event starts its own
        // child coroutine, so a slow ktStatus call never holds up the next event. When fetches
        // overlap, whichever finishes last sets the value.
        core.events.collect { launch { status.value = runCatching { core.client.ktStatus() }.getOrNull() } }
    }
    return status.value
}

/** Settings row: "Key transparency" + the current-state summary. Opens the sheet. */
@Composable
fun KeyTransparencyRow() {
    var open by remember { mutableStateOf(false) }
    var reload by remember { mutableStateOf(0) }
    // Passing the counter here makes a status change caused inside the sheet show up in the row
    // once the sheet closes.
    val status = rememberKtStatus(reload)
    val s = KeyTransparencyText.summary(status)
    // When this is true, the row shows a danger-coloured dot; otherwise no trailing content is
    // passed.
    val alarming = KeyTransparencyText.alarming(status)

    SettingsRow(
        title = "Key transparency",
        sub = s,
        onClick = { open = true },
        trailing = if (alarming) ({ StatusDot(Brand.danger) }) else null,
    )

    // Always called, but the sheet returns at once while open is false. On close, reload++ makes
    // the summary refetch after any check or dismiss done in the sheet.
    KeyTransparencySheet(open = open, onClose = { open = false; reload++ })
}

/**
 * A quiet banner shown on the workspace screen. It is hidden unless
 * [KeyTransparencyText.banner] has text for the current problems. Tapping it
 * opens [KeyTransparencySheet].
 */
@Composable
fun KeyTransparencyBanner(modifier: Modifier = Modifier) {
    var open by remember { mutableStateOf(false) }
    var reload by remember { mutableStateOf(0) }
    // The banner has its own counter and status, separate from the row's, even though both use the
    // same helper.
    val status = rememberKtStatus(reload)
    // Only a configured client can surface a banner.
    val text = if (status != null && status.configured) KeyTransparencyText.banner(status.problems) else null
    // A null status (not fetched yet, or the fetch failed) or a null banner text hides the banner
    // entirely. The sheet below is still composed so that it can open.
    if (text != null) KtBannerContent(text = text, modifier = modifier, onClick = { open = true })

    KeyTransparencySheet(open = open, onClose = { open = false; reload++ })
}

/** The visible body of [KeyTransparencyBanner]; it only takes the resolved [text]. */
@Composable
private fun KtBannerContent(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The same shape is used for clip and border, so the tinted background and the outline share
    // rounded corners.
    val shape = RoundedCornerShape(14.dp)
    Row(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Brand.card.copy(alpha = 0.85f))
            .border(1.dp, Brand.danger.copy(alpha = 0.5f), shape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp)
            .semantics { contentDescription = "$text. Open key transparency." },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        QIcon(QIcons.warning, size = 16.dp, tint = Brand.danger)
        Text(
            text, color = Brand.text, fontSize = 12.sp, lineHeight = 17.sp,
            modifier = Modifier.weight(1f),
        )
        // Decorative chevron showing that the banner opens more detail.
        Text("›", color = Brand.dim, fontSize = 14.sp, lineHeight = 20.sp)
    }
}

/** "What we found" — the user-facing key-transparency sheet. */
@Composable
fun KeyTransparencySheet(open: Boolean, onClose: () -> Unit) {
    // Returning before any remember means the state below is created fresh on each opening. A
    // reopened sheet therefore starts with no status and no note.
    if (!open) return
    val core = core()
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current

    val status = remember { mutableStateOf<KtStatus?>(null) }
    val checking = remember { mutableStateOf(false) }
    val note = remember { mutableStateOf<String?>(null) }

    // One fetch when the sheet opens. Unlike rememberKtStatus, this does not listen to core
    // events, so the sheet only updates after its own actions.
    LaunchedEffect(Unit) { status.value = runCatching { core.client.ktStatus() }.getOrNull() }

    // The flag is set and the old note cleared before the coroutine starts, so the button shows
    // loading in the same frame as the tap.
    val onCheck: () -> Unit = {
        checking.value = true
        note.value = null
        scope.launch {
            // Success and failure both end in a note, and checking is reset afterwards on either
            // path because the catch handles every Throwable.
            try {
                core.client.ktCheckNow()
                note.value = "Check complete."
            } catch (t: Throwable) {
                note.value = friendlyError(t)
            }
            checking.value = false
            // Re-read after the check. If this fetch fails, status becomes null, which hides the
            // status block and the Check now button.
            status.value = runCatching { core.client.ktStatus() }.getOrNull()
        }
    }
    // ktEvidence is called directly in the click handler, not in a coroutine. Each outcome
    // replaces whatever note was showing.
    val onCopyProof: (KtProblem) -> Unit = { p: KtProblem ->
        runCatching { core.client.ktEvidence(p.id) }
            .onSuccess { proof ->
                clipboard.setText(AnnotatedString(proof))
                note.value = "Proof copied. Share it with us or an auditor."
            }
            .onFailure { t -> note.value = friendlyError(t) }
    }
    // A failed dismiss is ignored here. On refetch failure the previous status is kept, unlike
    // onCheck. For example, if ktStatus throws after a successful dismiss, the dismissed problem
    // stays listed.
    val onDismiss = { p: KtProblem ->
        runCatching { core.client.ktDismiss(p.id) }
        status.value = runCatching { core.client.ktStatus() }.getOrNull() ?: status.value
    }

    // open is passed as true because the closed case already returned above.
    KeyTransparencyContent(
        open = true,
        status = status.value,
        checking = checking.value,
        note = note.value,
        onClose = onClose,
        onCheck = onCheck,
        onCopyProof = onCopyProof,
        onDismiss = onDismiss,
    )
}

/** Renders the "What we found" body from already-resolved [status] + flags.
 *  The wiring (core/scope/clipboard/callbacks) stays in [KeyTransparencySheet]. */
@Composable
private fun KeyTransparencyContent(
    open: Boolean,
    status: KtStatus?,
    checking: Boolean,
    note: String?,
    onClose: () -> Unit,
    onCheck: () -> Unit,
    onCopyProof: (KtProblem) -> Unit,
    onDismiss: (KtProblem) -> Unit,
) {
        QModal(open = open, title = "Key transparency", onClose = onClose) {
            // Capped at 520dp and scrollable, so a long problem list scrolls inside the modal
            // instead of growing it.
            Column(
                Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    "Q Chat publishes a signed record of every account's keys. Independent auditors check that the " +
                        "record is never rewritten, and your app checks that the keys it uses for your contacts match " +
                        "it — and that nobody added a key or device to your own account without you. If the server " +
                        "ever handed out a fake key, this is how you'd find out.",
                    color = Brand.text, fontSize = 14.sp, lineHeight = 21.sp,
                )

                // Without a status, only the explainer, any note and the Done button are shown.
                if (status != null) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        val alarming = KeyTransparencyText.alarming(status)
                        QIcon(
                            if (alarming) QIcons.warning else QIcons.shield,
                            size = 16.dp,
                            tint = when {
                                alarming -> Brand.danger
                                !status.configured || !status.serverEnabled -> Brand.dim
                                else -> Brand.success
                            },
                        )
                        Text(
                            KeyTransparencyText.summary(status),
                            color = if (alarming) Brand.danger else Brand.text,
                            fontSize = 13.sp, fontWeight = FontWeight.Medium, lineHeight = 18.sp,
                        )
                    }
                    Text(KeyTransparencyText.modeText(status), color = Brand.dim, fontSize = 12.sp, lineHeight = 17.sp)
                    // staleText returns null when there is nothing to warn about, and then no line
                    // is drawn.
                    KeyTransparencyText.staleText(status)?.let {
                        Text(it, color = Brand.danger, fontSize = 12.sp, lineHeight = 17.sp)
                    }

                    // One card per problem, in list order; an empty list draws no cards.
                    for (problem in status.problems) {
                        ProblemCard(p = problem, onCopyProof = onCopyProof, onDismiss = onDismiss)
                    }
                }

                // The note comes from the last check, copy or dismiss action and is shown even
                // when status is null.
                if (note != null) {
                    Text(note, color = Brand.soft, fontSize = 12.sp, lineHeight = 17.sp)
                }

                Spacer(Modifier.height(4.dp))
                // Check now is offered only for a configured client, the same condition the banner
                // uses.
                if (status != null && status.configured) {
                    QButton(
                        "Check now", onClick = onCheck, kind = QButtonKind.Ghost, loading = checking,
                        size = QButtonSize.Md,
                    )
                }
                // Done closes through the same onClose as the modal's own close, so the caller's
                // reload also runs.
                QButton("Done", onClick = onClose, size = QButtonSize.Md)
            }
        }
}

/** A single "needs attention" card: plain wording, the guidance, and copy/dismiss. */
@Composable
private fun ProblemCard(p: KtProblem, onCopyProof: (KtProblem) -> Unit, onDismiss: (KtProblem) -> Unit) {
    // Shared by clip and border, as in the banner body.
    val shape = RoundedCornerShape(12.dp)
    Column(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Brand.danger.copy(alpha = 0.08f))
            .border(1.dp, Brand.danger.copy(alpha = 0.4f), shape)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            KeyTransparencyText.problemTitle(p),
            color = Brand.text, fontSize = 13.sp, fontWeight = FontWeight.Medium, lineHeight = 18.sp,
        )
        Text(KeyTransparencyText.guidance(p), color = Brand.soft, fontSize = 12.sp, lineHeight = 17.sp)
        // The raw detail text from core, shown under the friendlier title and guidance.
        Text(p.detail, color = Brand.dim, fontSize = 11.sp, lineHeight = 16.sp)
        // Both buttons pass this card's problem, so copy and dismiss act on its id.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            QButton(
                "Copy proof", onClick = { onCopyProof(p) }, kind = QButtonKind.Ghost, size = QButtonSize.Sm,
                fullWidth = false,
            )
            QButton(
                "Dismiss", onClick = { onDismiss(p) }, kind = QButtonKind.Ghost, size = QButtonSize.Sm,
                fullWidth = false,
            )
        }
    }
}

// Sample data for the previews; "unknown_device_list" and "own_key_changed" are critical.
private fun sampleProblem(kind: String) = KtProblem(
    id = 1, kind = kind,
    ownAccount = kind == "unknown_device_list" || kind == "own_key_changed", peer = null,
    epoch = 4182u,
    detail = "The key directory shows a device list (version 7) that none of your devices published (epoch 4182).",
    foundAt = 0u,
)

/** A representative configured status carrying the given [problems]. */
private fun sampleStatus(problems: List<KtProblem>) = KtStatus(
    configured = true, serverEnabled = true, enforce = false,
    epoch = 4182u, headPublished = 0u, stale = false,
    lastSelfCheck = 0u, monitorsAccount = true, problems = problems,
)

// ── Previews — the quiet banner and one problem card. ──

@Preview(showBackground = true, backgroundColor = 0xFF06080F, name = "Quantum")
@Composable
private fun KtBannerQPreview() = QChatTheme(QAppearance(QPalettes.quantum)) {
    // Preview of the banner body alone with fixed text, since KtBannerContent needs no core
    // access.
    KtBannerContent(text = "Your key record needs attention.", onClick = {})
}

/**
 * Light background and day mode to match the Glacier palette.
 */
@Preview(showBackground = true, backgroundColor = 0xFFEEF5FF, name = "Glacier", uiMode = Configuration.UI_MODE_NIGHT_NO)
@Composable
private fun KtBannerGlacierPreview() = QChatTheme(QAppearance(QPalettes.glacier)) {
    KtBannerContent(text = "Your key record needs attention.", onClick = {})
}

@Preview(showBackground = true, backgroundColor = 0xFF06080F, name = "Quantum")
@Composable
private fun KtProblemQPreview() = QChatTheme(QAppearance(QPalettes.quantum)) {
    // Uses a critical sample kind, so ownAccount is true in the preview data.
    ProblemCard(sampleProblem("unknown_device_list"), onCopyProof = {}, onDismiss = {})
}

@Preview(showBackground = true, backgroundColor = 0xFFEEF5FF, name = "Glacier", uiMode = Configuration.UI_MODE_NIGHT_NO)
@Composable
private fun KtProblemGlacierPreview() = QChatTheme(QAppearance(QPalettes.glacier)) {
    ProblemCard(sampleProblem("unknown_device_list"), onCopyProof = {}, onDismiss = {})
}

/** A small filled dot that flags a row, e.g. a key-transparency problem. */
@Composable
private fun StatusDot(color: Color) {
    // A circular background at a fixed 10dp makes the dot; it has no content or semantics of its
    // own.
    Box(Modifier.size(10.dp).background(color, CircleShape))
}
