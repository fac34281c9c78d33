/*
 * Two screens for one-time private notes. The first lists the notes this account made, with their
 * read state and a delete action. The second writes a new note and then shows and shares its link.
 * Both take the client from core() and check licenceReadOnly(); in read-only mode a renew notice
 * replaces the way to create a note. The list reloads by bumping an integer that keys the
 * remembered fetch, and this happens after a successful delete and on every PrivateNoteRead event.
 * The composer keeps all form fields locally, and once a link comes back it replaces the form with
 * the link view.
 */
package im.qchat.app.ui.notes

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.ui.components.PillOption
import im.qchat.app.ui.components.PillSelect
import im.qchat.app.ui.components.PillSize
import im.qchat.app.ui.components.QButton
import im.qchat.app.ui.components.QButtonKind
import im.qchat.app.ui.components.QButtonSize
import im.qchat.app.ui.components.QInput
import im.qchat.app.ui.components.QScreen
import im.qchat.app.ui.components.QTextLink
import im.qchat.app.ui.components.QToggle
import im.qchat.app.ui.components.Title
import im.qchat.app.ui.core
import im.qchat.app.ui.settings.RowDivider
import im.qchat.app.ui.settings.RowsCard
import im.qchat.app.ui.settings.SettingsRow
import im.qchat.app.ui.settings.friendlyError
import im.qchat.app.ui.settings.licenceReadOnly
import im.qchat.app.ui.settings.rememberRenew
import im.qchat.app.ui.theme.Brand
import im.qchat.core.PrivateNoteInfo
import im.qchat.core.QEvent
import kotlinx.coroutines.launch

/** The renew notice that stands in for creating notes while the licence is read-only. */
@Composable
private fun RenewNotice() {
    // rememberRenew supplies the click action that the Renew button runs.
    val renew = rememberRenew()
    Text(PrivateNoteText.RENEW, color = Brand.danger, fontSize = 13.sp, lineHeight = 19.sp)
    QButton("Renew", renew, kind = QButtonKind.Ghost, size = QButtonSize.Md)
}

/** The notes I made, with whether each was read, and deleting one. */
@Composable
fun PrivateNotesScreen(onBack: () -> Unit, onNewNote: () -> Unit) {
    val core = core()
    val scope = rememberCoroutineScope()
    val readOnly = licenceReadOnly()
    // Bumping this counter re-keys the remember below, which forces a fresh fetch of the list.
    var reload by remember { mutableIntStateOf(0) }
    var error by remember { mutableStateOf<String?>(null) }
    // The fetch runs during composition, once per reload value. runCatching keeps a failure as a
    // Result instead of letting it escape composition.
    val loaded = remember(reload) { runCatching { core.client.privateNotes() } }
    // When the load fails, notes is an empty list and loadError holds the message.
    val notes = loaded.getOrDefault(emptyList())
    val loadError = loaded.exceptionOrNull()?.let { friendlyError(it) }
    // Keyed on Unit, so one collector runs for as long as the screen stays composed. Each read
    // event triggers a reload.
    LaunchedEffect(Unit) { core.events.collect { if (it is QEvent.PrivateNoteRead) reload++ } }
    BackHandler(onBack = onBack)
    QScreen {
        QTextLink("\u2039 Back", onBack)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Title("Private notes", PrivateNoteText.EXPLAINER)
            // In read-only mode the renew notice takes the place of the New button.
            if (readOnly) RenewNotice() else QButton("New private note", onNewNote)
            (error ?: loadError)?.let { Text(it, color = Brand.danger, fontSize = 12.sp, lineHeight = 16.sp) }
            // The empty-state text appears only after a successful load. A failed load shows just
            // its error, not "No private notes yet".
            if (notes.isEmpty()) {
                if (loaded.isSuccess) Text("No private notes yet.", color = Brand.dim, fontSize = 13.sp, lineHeight = 19.sp)
            } else RowsCard {
                // The list is sorted newest first on every composition. The loaded list itself is
                // not reordered.
                notes.sortedByDescending { it.createdAt }.forEachIndexed { i, n ->
                    if (i > 0) RowDivider()
                    NoteRow(n) {
                        // A successful delete clears any earlier error and reloads the list. A
                        // failure keeps the list as it is and shows its message, which takes
                        // precedence over loadError in the line above.
                        scope.launch {
                            runCatching { core.client.deletePrivateNote(n.id) }
                                .onSuccess { error = null; reload++ }.onFailure { error = friendlyError(it) }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun NoteRow(n: PrivateNoteInfo, onDelete: () -> Unit) {
    // The when covers all four NoteStatus cases. Unread shows the expiry stamp, and Read shows
    // when the note was read.
    val status = when (val s = NoteStatus.of(n)) {
        NoteStatus.Unread -> "Not opened yet · expires ${PrivateNoteText.stamp(n.expiresAt)}"
        is NoteStatus.Read -> "Read ${PrivateNoteText.stamp(s.at)}"
        NoteStatus.Deleted -> "Deleted"
        NoteStatus.Expired -> "Expired unread"
    }
    SettingsRow(title = n.preview, sub = status, trailing = {
        if (NoteStatus.of(n) == NoteStatus.Unread) {
            QButton("Delete", onDelete, kind = QButtonKind.Danger, size = QButtonSize.Sm, fullWidth = false)
        }
    })
}

/** Writes a one-time note: text, expiry, optional password and read notice; then shares its link. */
@Composable
fun NewPrivateNoteScreen(onBack: () -> Unit, onDone: () -> Unit) {
    val core = core()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val readOnly = licenceReadOnly()
    var text by remember { mutableStateOf("") }
    var ttl by remember { mutableStateOf(PrivateNoteText.DEFAULT_TTL) }
    var password by remember { mutableStateOf("") }
    var notify by remember { mutableStateOf(true) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var url by remember { mutableStateOf<String?>(null) }
    BackHandler(onBack = onBack)
    QScreen {
        QTextLink("\u2039 Back", onBack)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Title("New private note", PrivateNoteText.EXPLAINER)
            // The state is copied into a local val so the null check smart-casts link to non-null.
            val link = url
            if (link != null) {
                Text(link, color = Brand.text, fontSize = 14.sp, lineHeight = 20.sp)
                // The password field keeps its value after creation, so this choice reflects
                // whether a password was set on the note.
                Text(if (password.isNotEmpty()) PrivateNoteText.PASSWORD_NOTE else PrivateNoteText.NO_PASSWORD_NOTE, color = Brand.dim, fontSize = 12.sp, lineHeight = 17.sp)
                QButton("Share link", {
                    runCatching {
                        // Any failure to open the share sheet is swallowed, and the screen stays
                        // as it is.
                        context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link), null))
                    }
                })
                QButton("Done", onDone, kind = QButtonKind.Ghost)
                // Returning from the Column lambda stops drawing there, so the form below is
                // hidden once a link exists.
                return@Column
            }
            // In read-only mode the form still shows, but the Create link button below stays
            // disabled.
            if (readOnly) RenewNotice()
            // An edit that would go past MAX_CHARS is rejected whole, not cut down. A paste that
            // overflows leaves the text unchanged.
            QInput(
                value = text, onValueChange = { if (it.length <= PrivateNoteText.MAX_CHARS) text = it },
                label = "Note", placeholder = "Write something that should be read once", singleLine = false, minLines = 5,
            )
            Text("${text.length} / ${PrivateNoteText.MAX_CHARS}", color = Brand.dim, fontSize = 11.sp, lineHeight = 16.sp)
            Text("Expires after", color = Brand.text, fontSize = 14.sp, lineHeight = 20.sp)
            // The option keys are seconds written as strings, and the chosen key is parsed back
            // with toUInt.
            PillSelect(PrivateNoteText.EXPIRY.map { (s, l) -> PillOption(s.toString(), l) }, ttl.toString(), { ttl = it.toUInt() }, size = PillSize.Sm)
            QInput(value = password, onValueChange = { password = it }, label = "Password (optional)", visualTransformation = PasswordVisualTransformation())
            RowsCard {
                SettingsRow(title = "Tell me when it's read", trailing = { QToggle(notify, { notify = it }, contentDescription = "Tell me when it's read") })
            }
            error?.let { Text(it, color = Brand.danger, fontSize = 12.sp, lineHeight = 16.sp) }
            Spacer(Modifier.height(4.dp))
            // The error is cleared before the call, and busy is reset after either outcome. An
            // empty password is sent as null.
            QButton("Create link", {
                busy = true
                error = null
                scope.launch {
                    runCatching { core.client.createPrivateNote(text, ttl, password.ifEmpty { null }, notify) }
                        .onSuccess { url = it.url }.onFailure { error = friendlyError(it) }
                    busy = false
                }
            }, modifier = Modifier.fillMaxWidth().padding(top = 4.dp), enabled = !readOnly && text.isNotBlank(), loading = busy)
        }
    }
}
