/*
 * Builds the chat list from two separate calls to core.client.chatList(). loadChats keeps the 1:1
 * items as Conversation values, and loadGroups keeps the groups that are not archived as
 * GroupRowItem. ChatsTab wraps both into ChatsRow entries, filters them by the search text, sorts
 * them by last activity and splits message requests from accepted chats, each part keeping that
 * order. Loading happens once when the tab enters composition; after that, core.events go to
 * ChatsEventCollector together with the same scope, core and list states. The "+" menu either
 * calls back to the host or opens the username look-up, whose result opens a chat.
 */
package im.qchat.app.ui.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.data.Core
import im.qchat.app.ui.components.Avatar
import im.qchat.app.ui.components.EmptyState
import im.qchat.app.ui.components.QIcon
import im.qchat.app.ui.components.QIcons
import im.qchat.app.ui.components.QModal
import im.qchat.app.ui.components.SectionLabel
import im.qchat.app.ui.components.TierBadge
import im.qchat.app.ui.core
import im.qchat.app.ui.groups.GroupRowItem
import im.qchat.app.ui.hex
import im.qchat.app.ui.settings.HistoryBanner
import im.qchat.app.ui.theme.Brand
import im.qchat.core.Conversation
import im.qchat.core.ConversationId
import kotlinx.coroutines.CoroutineScope

/**
 * The Chats tab: 1:1 chats and groups from the chat list, newest first, with unread counts and
 * message requests under their own label. Search filters by name; "+" opens the new chat / new
 * group / new private note menu, and a new chat starts from a username look-up.
 */
@Composable
fun ChatsTab(
    onOpenChat: (ByteArray, String?) -> Unit,
    onOpenGroup: (String) -> Unit,
    onNewGroup: () -> Unit,
    onNewPrivateNote: () -> Unit = {},
) {
    val core = core()
    val scope = rememberCoroutineScope()
    val chats = remember { mutableStateOf<List<Conversation>>(emptyList()) }
    val groups = remember { mutableStateOf<List<GroupRowItem>>(emptyList()) }
    val searching = remember { mutableStateOf(false) }
    val query = remember { mutableStateOf("") }
    val newMenu = remember { mutableStateOf(false) }
    val adding = remember { mutableStateOf(false) }
    // The history transfer state from the devices repository; only a transfer into this device
    // gets a banner.
    val history = core.devicesRepo.history.collectAsState()

    // Keyed on Unit, so it runs once each time the tab enters composition. Chats load before
    // groups, one after the other. A failed load returns null, and the previous list stays. The
    // collect call then keeps the effect busy for as long as events arrive.
    LaunchedEffect(Unit) {
        chats.value = loadChats(scope, core) ?: chats.value
        groups.value = loadGroups(scope, core) ?: groups.value
        core.events.collect(ChatsEventCollector(scope, core, chats, groups))
    }

    // Normalised once: "  Ann " becomes "ann", which each row compares against its lowercased
    // title.
    val q = query.value.trim().lowercase()
    // Chats come before groups in the combined list, and sortedByDescending is stable, so rows
    // with equal lastAt keep that order. A row with no activity has lastAt 0 and sinks to the
    // bottom.
    val rows: List<ChatsRow> = (chats.value.map { ChatsRow.Chat(it) } + groups.value.map { ChatsRow.Group(it) })
        .filter { q.isEmpty() || it.matches(q) }
        .sortedByDescending { it.lastAt }
    // partition keeps the sorted order in both lists, so requests are also newest first.
    val (requests, accepted) = rows.partition { it.request }

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 24.dp),
    ) {
        // The header gets the search, query and menu holders directly and may change them.
        item(key = "header") { ChatsListHeader(searching, query, newMenu) }
        // History coming from another device of this account, with its Cancel.
        history.value?.takeUnless { it.outgoing }?.let { p ->
            item(key = "history") { HistoryBanner(p, retry = {}, cancel = { cancelChatHistory(core) }) }
        }
        // One empty state covers both "no chats" and "no match". The start-chat action is offered
        // only when no search is active.
        if (rows.isEmpty()) {
            item(key = "empty") {
                EmptyState(
                    if (q.isEmpty()) "No chats yet" else "No chats match \"${query.value.trim()}\"",
                    Modifier.fillMaxWidth(),
                    action = if (q.isEmpty()) { { StartChatButton(adding) } } else null,
                )
            }
        }
        // Keys carry a "p-" or "g-" prefix, so a chat and a group can never share a key in the
        // LazyColumn.
        items(accepted, key = { it.key }) { ChatsRowItem(it, onOpenChat, onOpenGroup) }
        if (requests.isNotEmpty()) {
            // The requests label appears only when at least one request passes the filter.
            item(key = "requests") { SectionLabel("Message requests", Modifier.padding(top = 16.dp, bottom = 8.dp)) }
            items(requests, key = { it.key }) { ChatsRowItem(it, onOpenChat, onOpenGroup) }
        }
    }

    // Each menu entry closes the menu before acting.
    QModal(newMenu.value, "New", onClose = { newMenu.value = false }) {
        MenuRow(QIcons.chats, "New chat", hint = "Start a chat by username") {
            newMenu.value = false
            // New chat does not navigate; it opens the username look-up below.
            adding.value = true
        }
        MenuRow(QIcons.group, "New group") {
            newMenu.value = false
            onNewGroup()
        }
        MenuRow(QIcons.lock, "New private note") {
            newMenu.value = false
            onNewPrivateNote()
        }
    }
    // When an account is found, the look-up closes and the chat opens with the peer's id and the
    // username used.
    UsernameLookupModal(
        open = adding.value,
        title = "New chat",
        action = "Start chat",
        onClose = { adding.value = false },
        onFound = { peer, username ->
            adding.value = false
            onOpenChat(peer, username)
        },
    )
}

/** One row of the Chats tab: a 1:1 chat or a group. */
private sealed interface ChatsRow {
    /**
     * The LazyColumn key; the prefixes keep it unique across chats and groups.
     */
    val key: String
    val title: String
    /**
     * Last activity, 0 when there is none; both the sort and the time label use it.
     */
    val lastAt: Long
    /**
     * True for chats and groups not yet accepted; these go under Message requests.
     */
    val request: Boolean

    fun matches(q: String): Boolean

    class Chat(val c: Conversation) : ChatsRow {
        /**
         * The peer id in lower-case hex after "p-".
         */
        override val key = "p-" + c.peer.hex()
        override val title = c.shownName()
        override val lastAt = c.lastAt?.toLong() ?: 0L
        override val request = !c.accepted
        /**
         * Matches on the shown title or on the username; == true turns a null username into no
         * match. q must already be lowercased.
         */
        override fun matches(q: String) =
            title.lowercase().contains(q) || c.name?.lowercase()?.contains(q) == true
    }

    class Group(val g: GroupRowItem) : ChatsRow {
        override val key = "g-" + g.id
        override val title = g.title
        override val lastAt = g.lastAt
        override val request = g.request
        /**
         * Groups match on their title only.
         */
        override fun matches(q: String) = title.lowercase().contains(q)
    }
}

@Composable
private fun ChatsRowItem(
    row: ChatsRow,
    onOpenChat: (ByteArray, String?) -> Unit,
    onOpenGroup: (String) -> Unit,
) {
    // RowFacts is a data class, so it destructures into four values; this gives both row kinds one
    // shape for the drawing below.
    val (avatar, unread, line, muted) = when (row) {
        is ChatsRow.Chat -> RowFacts(row.c.avatarPath, row.c.unread.toInt(), row.c.lastBody, row.c.mutedUntil.toLong())
        is ChatsRow.Group -> RowFacts(row.g.avatarPath, row.g.unread, row.g.lastLine, row.g.mutedUntil.toLong())
    }
    // Chats open through OpenChatAction with the conversation; groups call onOpenGroup with their
    // hex id.
    val onClick = when (row) {
        is ChatsRow.Chat -> OpenChatAction(onOpenChat, row.c)
        is ChatsRow.Group -> { { onOpenGroup(row.g.id) } }
    }
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(vertical = 10.dp, horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Avatar(name = row.title, size = 48.dp, imagePath = avatar)
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The title is bold only while there are unread messages. Weight with fill = false
                // lets it shrink to leave room for the badge and mute icon without stretching.
                Text(
                    row.title,
                    color = Brand.text,
                    fontSize = 15.sp,
                    fontWeight = if (unread > 0) FontWeight.SemiBold else FontWeight.Normal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                // Tier badges are shown only for 1:1 chats.
                if (row is ChatsRow.Chat) TierBadge(row.c.badge, official = row.c.official)
                if (isMuted(muted)) QIcon(QIcons.muted, size = 12.dp, tint = Brand.dim, contentDescription = "Muted")
            }
            // With no last message, a request row reads "Wants to message you" and any other row
            // stays blank.
            Text(
                line ?: if (row.request) "Wants to message you" else "",
                color = Brand.dim,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // lastAt 0 means no activity, so no time is shown.
            if (row.lastAt > 0) Text(listTime(row.lastAt), color = Brand.dim, fontSize = 11.sp)
            if (unread > 0) UnreadBadge(unread)
        }
    }
}

/**
 * The per-row values that differ by row kind, pulled out so one layout can draw both kinds.
 */
private data class RowFacts(val avatar: String?, val unread: Int, val line: String?, val mutedUntil: Long)

@Composable
private fun UnreadBadge(count: Int) {
    /**
     * The 20 by 20 dp minimum keeps a single digit in a circle; CircleShape on a wider box gives a
     * pill for two digits or "99+".
     */
    Box(
        Modifier
            .sizeIn(minWidth = 20.dp, minHeight = 20.dp)
            .background(Brand.accent, CircleShape)
            .padding(horizontal = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Counts above 99 read "99+", so 100 and 250 look the same.
        Text(
            if (count > 99) "99+" else count.toString(),
            color = Brand.onAccent,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(vertical = 2.dp),
        )
    }
}

/** The 1:1 chats of the chat list; null when the list can't be read. */
@Suppress("UNUSED_PARAMETER")
internal suspend fun loadChats(scope: CoroutineScope, core: Core): List<Conversation>? =
    runCatching { core.client.chatList() }.getOrNull()?.mapNotNull { item ->
        val peer = (item.id as? ConversationId.Peer)?.accountId ?: return@mapNotNull null
        // mapNotNull drops every item that is not a peer, and a throwing chatList gives null for
        // the whole list rather than an empty one. A chat-list item carries no expire timer or
        // identity-change state, so those are set to 0u and false here. The list title becomes
        // displayName and the username becomes name.
        Conversation(
            peer = peer, accepted = item.accepted, expireTimer = 0u, identityChanged = false,
            verified = item.verified, badge = item.badge, name = item.username, unread = item.unread,
            lastAt = item.lastAt, lastBody = item.lastBody, displayName = item.title,
            avatarPath = item.avatarPath, blocked = item.blocked, mutedUntil = item.mutedUntil,
            official = item.official,
        )
    }

/** The groups of the chat list; null when the list can't be read. */
@Suppress("UNUSED_PARAMETER")
internal suspend fun loadGroups(scope: CoroutineScope, core: Core): List<GroupRowItem>? =
    runCatching { core.client.chatList() }.getOrNull()?.mapNotNull { item ->
        val id = (item.id as? ConversationId.Group)?.groupId ?: return@mapNotNull null
        if (item.state.archived) return@mapNotNull null // a deleted group's chat is archived
        // The group id becomes lower-case hex, the same form onOpenGroup receives. A missing title
        // reads "Group", and a missing lastAt becomes 0.
        GroupRowItem(
            id = id.hex(), title = item.title ?: "Group", avatarPath = item.avatarPath,
            memberCount = item.memberCount.toInt(), unread = item.unread.toInt(),
            lastAt = item.lastAt?.toLong() ?: 0L, lastLine = item.lastBody,
            mutedUntil = item.mutedUntil, request = !item.accepted,
        )
    }
