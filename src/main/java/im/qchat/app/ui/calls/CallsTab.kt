/*
 * Shows the call history as a list and reloads it whenever something may have changed it. CallsTab
 * keeps the rows in a MutableState. From a LaunchedEffect it hands every emission of a merged
 * trigger flow to CallsTabCollector, which gets the same scope, core and state that
 * CallsTabLoader.load takes. Each CallEntryRow turns its entry into a name, label, time and a
 * call-back tap that carries the logged peer and video flag.
 */
package im.qchat.app.ui.calls

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.data.Core
import im.qchat.app.ui.chats.callRowLabel
import im.qchat.app.ui.components.Avatar
import im.qchat.app.ui.components.EmptyState
import im.qchat.app.ui.components.QIcon
import im.qchat.app.ui.components.QIcons
import im.qchat.app.ui.core
import im.qchat.app.ui.theme.Brand
import im.qchat.core.CallLogEntry
import im.qchat.core.CallOutcome
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.DateFormat
import java.util.Date

/** One Calls-tab row: a call-history entry with the peer's name and photo. */
data class CallEntry(val log: CallLogEntry, val name: String, val photo: String?)

/** Loads the call history, newest first, with each peer's name. */
internal object CallsTabLoader {
    /**
     * Unsigned, as callHistory takes it; this is the cap on how many entries are asked for.
     */
    const val LIMIT = 200u

    /**
     * Returns at once. The launched coroutine replaces the whole list when it finishes, so rows
     * from earlier loads never mix with new ones.
     */
    fun load(scope: CoroutineScope, core: Core, calls: MutableState<List<CallEntry>>) {
        scope.launch {
            // Both client calls run on the IO dispatcher; only the final assignment happens back
            // on the scope's own dispatcher.
            calls.value = withContext(Dispatchers.IO) {
                // One contact look-up per entry. A failed look-up becomes null instead of failing
                // the load, so the row still appears, as "Unknown" with no photo.
                core.client.callHistory(LIMIT).map { e ->
                    val c = runCatching { core.client.contact(e.peer) }.getOrNull()
                    CallEntry(e, c?.displayName ?: c?.name ?: "Unknown", c?.avatarPath)
                }
            }
        }
    }
}

/** The Calls tab: the call history; tapping a row calls the peer back with the same kind of call. */
@Composable
fun CallsTab(onCall: (peer: ByteArray, video: Boolean) -> Unit) {
    val core = core()
    val scope = rememberCoroutineScope()
    val calls = remember { mutableStateOf<List<CallEntry>>(emptyList()) }
    // First load, then again on profile changes and whenever a call is logged.
    LaunchedEffect(core) {
        // flowOf(Unit) emits once straight away, so the first load does not wait for an event.
        // Because the effect is keyed on core, it restarts with a fresh merge if the Core instance
        // changes.
        merge(flowOf(Unit), core.events, core.calls.historyChanged).collect(CallsTabCollector(scope, core, calls))
    }
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Text("Calls", color = Brand.text, fontSize = 28.sp, lineHeight = 34.sp, fontWeight = FontWeight.Light, modifier = Modifier.padding(20.dp))
        // The list starts empty, so the empty state also shows until the first load lands.
        // return@Column ends the column early, so no LazyColumn is built.
        if (calls.value.isEmpty()) {
            EmptyState("No calls yet", hint = "Calls you make and receive show here")
            return@Column
        }
        LazyColumn(Modifier.fillMaxSize()) {
            // Keys are the log ids, so a reload keeps each row's identity even as new calls push
            // rows down.
            items(calls.value, key = { it.log.id }) { e -> CallEntryRow(e) { onCall(e.log.peer, e.log.video) } }
        }
    }
}

@Composable
private fun CallEntryRow(e: CallEntry, onClick: () -> Unit) {
    // Missed calls show the name in the danger colour.
    val missed = e.log.outcome == CallOutcome.MISSED
    val label = callRowLabel(e.log)
    // startedAt is read as milliseconds since the epoch, which is what Date takes, and printed as
    // a short date and time in the device's default locale.
    val time = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(e.log.startedAt.toLong()))
    // The whole row is one button; its description joins the name, label and time and ends with
    // "Call back".
    Row(
        Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = "${e.name}, $label, $time. Call back" }
            .padding(horizontal = 20.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Avatar(e.name, size = 44.dp, imagePath = e.photo)
        Column(Modifier.weight(1f)) {
            Text(e.name, color = if (missed) Brand.danger else Brand.text, fontSize = 16.sp, lineHeight = 22.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(label, color = Brand.dim, fontSize = 13.sp, lineHeight = 18.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Text(time, color = Brand.dim, fontSize = 11.sp)
        QIcon(if (e.log.video) QIcons.video else QIcons.calls, size = 18.dp, tint = Brand.soft)
    }
}
