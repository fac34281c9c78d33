/*
 * Lists the account's unblocked conversations as contacts, with a local search filter and an
 * add-contact lookup. ContactsTab loads the list once through loadContacts and then passes the
 * same state holder to ContactsFlowCollector while collecting core events. Filtering by the query
 * runs on each recomposition against the held list, so typing never calls the client. The header
 * and the empty-state button receive the adding flag, which opens UsernameLookupModal.
 */
package im.qchat.app.ui.chats

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.data.Core
import im.qchat.app.ui.components.Avatar
import im.qchat.app.ui.components.EmptyState
import im.qchat.app.ui.components.TierBadge
import im.qchat.app.ui.components.VerifiedBadge
import im.qchat.app.ui.core
import im.qchat.app.ui.hex
import im.qchat.app.ui.theme.Brand
import im.qchat.core.Conversation
import kotlinx.coroutines.CoroutineScope

/**
 * The Contacts tab: the count and a searchable list of contacts (blocked ones live in the blocked
 * list instead). A tap opens the contact's profile; "Add contact" looks a username up and opens
 * the chat.
 */
@Composable
fun ContactsTab(
    onOpenContact: (ByteArray) -> Unit,
    onOpenChat: (ByteArray, String?) -> Unit,
) {
    val core = core()
    val scope = rememberCoroutineScope()
    val contacts = remember { mutableStateOf<List<Conversation>>(emptyList()) }
    val searching = remember { mutableStateOf(false) }
    val query = remember { mutableStateOf("") }
    val adding = remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        // A failed load returns null and keeps the current list. The collect that follows suspends
        // until the tab leaves the composition.
        contacts.value = loadContacts(scope, core) ?: contacts.value
        core.events.collect(ContactsFlowCollector(scope, core, contacts))
    }

    // The query is trimmed and lowercased once, and either the shown name or the raw name may
    // match. For example, "  ALI " becomes "ali" and matches a contact shown as Alice.
    val q = query.value.trim().lowercase()
    val shown = contacts.value.filter {
        q.isEmpty() || it.shownName().lowercase().contains(q) || it.name?.lowercase()?.contains(q) == true
    }

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 24.dp),
    ) {
        item(key = "header") { ContactsHeader(contacts.value, searching, query, adding) }
        // The header item stays even when nothing matches. The empty text depends on whether a
        // query is typed, and only the no-query case offers the add button.
        if (shown.isEmpty()) {
            item(key = "empty") {
                EmptyState(
                    if (q.isEmpty()) "No contacts yet" else "No contacts match \"${query.value.trim()}\"",
                    Modifier.fillMaxWidth(),
                    action = if (q.isEmpty()) { { AddContactButton(adding) } } else null,
                )
            }
        }
        // Rows are keyed by the peer in hex, so each row keeps its identity when the list is
        // re-sorted or filtered.
        items(shown, key = { it.peer.hex() }) { c ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .clickable(role = Role.Button, onClick = OpenContactAction(onOpenContact, c))
                    .padding(vertical = 10.dp, horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Avatar(name = c.shownName(), size = 44.dp, imagePath = c.avatarPath, official = c.official)
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(c.shownName(), color = Brand.text, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
                        TierBadge(c.badge, official = c.official)
                    }
                    // A contact without a handle gets no second line.
                    c.handle()?.let { Text(it, color = Brand.dim, fontSize = 13.sp, maxLines = 1) }
                }
                if (c.verified) VerifiedBadge()
            }
        }
    }

    // When a user is found, the sheet is closed first and then the chat opens with the peer and
    // the username that was looked up.
    UsernameLookupModal(
        open = adding.value,
        title = "Add contact",
        action = "Find",
        onClose = { adding.value = false },
        onFound = { peer, username ->
            adding.value = false
            onOpenChat(peer, username)
        },
    )
}

/** The contacts, by shown name; null when they can't be read. */
@Suppress("UNUSED_PARAMETER")
internal suspend fun loadContacts(scope: CoroutineScope, core: Core): List<Conversation>? =
    runCatching { core.client.conversations() }.getOrNull()
        ?.filter { !it.blocked }
        ?.sortedBy { it.shownName().lowercase() }
