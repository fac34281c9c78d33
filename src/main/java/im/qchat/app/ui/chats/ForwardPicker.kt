/*
 * Shows a modal that lets the user pick several chats and hands their peer ids to a send callback.
 * When the modal opens, a launched effect clears the search and selection and loads the accepted,
 * identity-stable chats into remembered state. Each recomposition then filters that list by the
 * search text and renders one row per match. Rows toggle hex keys in a shared selection set, and
 * the send button maps the selected keys back to peer byte arrays. The button label, the enabled
 * state and the loading spinner come from the selection size and the busy flag.
 */
package im.qchat.app.ui.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.ui.core
import im.qchat.app.ui.hex
import im.qchat.app.ui.components.Avatar
import im.qchat.app.ui.components.QButton
import im.qchat.app.ui.components.QIcon
import im.qchat.app.ui.components.QIcons
import im.qchat.app.ui.components.QInput
import im.qchat.app.ui.components.QModal
import im.qchat.app.ui.theme.Brand
import im.qchat.core.Conversation

// The forward picker: a QModal with a searchable checklist of chats, so a
// message can be sent to several chats at once. Only accepted chats whose
// identity has not changed are offered.
@Composable
fun ForwardPicker(
    open: Boolean,
    busy: Boolean,
    onClose: () -> Unit,
    onSend: (List<ByteArray>) -> Unit,
    title: String = "Forward",
    note: String = "Shows as \u201cForwarded\u201d, never who wrote it. Files are encrypted again for each chat.",
    verb: String = "Forward",
) {
    val core = core()
    // Holds the chats loaded at the most recent opening; it is not refreshed while the modal stays
    // open.
    var all by remember { mutableStateOf<List<Conversation>>(emptyList()) }
    var query by remember { mutableStateOf("") }
    // Selection is kept as hex strings rather than ByteArray values because arrays compare by
    // identity, so a set of arrays would not match two equal peers.
    var selected by remember { mutableStateOf<Set<String>>(emptySet()) }

    // Runs each time open changes. On close it returns early and leaves state alone, so the reset
    // on the next opening is what clears a stale search or selection.
    LaunchedEffect(open) {
        if (!open) return@LaunchedEffect
        query = ""
        selected = emptySet()
        // A failing fetch falls back to an empty list, which the empty branch below reports as
        // having no chats.
        val list = runCatching { core.client.conversations() }.getOrDefault(emptyList())
        all = list.filter { it.accepted && !it.identityChanged }
    }

    // A leading "@" is ignored so handles can be typed as-is.
    val q = query.trim().removePrefix("@").lowercase()
    // Matches on either the shown name or the raw name; for example, typing " @Ann " gives q =
    // "ann", which matches a shown name of "Annie".
    val shown = if (q.isEmpty()) all else all.filter { c ->
        c.shownName().lowercase().contains(q) || c.name?.lowercase()?.contains(q) == true
    }

    QModal(open = open, title = title, onClose = onClose) {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            QInput(
                value = query,
                onValueChange = { query = it },
                placeholder = "Search chats",
                icon = QIcons.search,
            )
            // An empty loaded list and an unmatched query both land here; all.isEmpty() chooses
            // which message appears.
            if (shown.isEmpty()) {
                Text(
                    text = if (all.isEmpty()) "No chats to forward to yet."
                    else "No chat matches “${query.trim()}”.",
                    modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
                    color = Brand.dim, fontSize = 12.sp, lineHeight = 16.sp,
                )
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().heightIn(max = 320.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // Keying items by peer hex keeps each row's identity stable as the filter adds
                    // and removes rows.
                    items(shown, key = { it.peer.hex() }) { c ->
                        val key = c.peer.hex()
                        ForwardRow(c, key in selected) {
                            // Builds a new set rather than mutating the old one, so the state
                            // write triggers recomposition.
                            selected = if (key in selected) selected - key else selected + key
                        }
                    }
                }
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                QIcon(QIcons.lock, size = 10.dp, tint = Brand.dim)
                Text(
                    note,
                    color = Brand.dim, fontSize = 11.sp, lineHeight = 16.sp,
                )
            }
            val n = selected.size
            // For example, with three chats selected and the default verb, the label reads
            // "Forward to 3 chats".
            val cta = when (n) {
                0 -> "Choose chats"
                1 -> verb
                else -> "$verb to $n chats"
            }
            // Sending filters all, not shown, so chats picked earlier and now hidden by the search
            // are still included, in list order rather than tap order; the button stays disabled
            // with nothing selected or while busy.
            QButton(
                text = cta,
                loading = busy,
                onClick = { onSend(all.filter { it.peer.hex() in selected }.map { it.peer }) },
                enabled = n > 0 && !busy,
            )
        }
    }
}

/**
 * Renders one selectable chat row with an avatar, the name and an optional handle, plus a round
 * check mark; a tap anywhere on the row calls onToggle.
 */
@Composable
private fun ForwardRow(c: Conversation, checked: Boolean, onToggle: () -> Unit) {
    val name = c.shownName()
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (checked) Brand.accent.copy(alpha = 0.12f) else Color.Transparent)
            .clickable(role = Role.Checkbox, onClick = onToggle)
            .padding(horizontal = 8.dp, vertical = 8.dp)
            .semantics {
                // Adds the selection state to the spoken label, because the check circle alone
                // carries it only visually.
                contentDescription = if (checked) "$name, selected" else name
            },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Avatar(
            name = name,
            size = 36.dp,
            imagePath = c.avatarPath,
            official = c.official,
        )
        Column(modifier = Modifier.weight(1f)) {
            Text(
                name,
                color = Brand.text, fontSize = 14.sp, fontWeight = FontWeight.Medium,
                lineHeight = 20.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // The handle is shown only when it differs from the displayed name.
            val h = c.handle()
            if (h != null && h != name) {
                Text(
                    h,
                    color = Brand.dim, fontSize = 11.sp, lineHeight = 16.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Filled with the accent color and a check icon when selected, and an outlined ring
        // otherwise.
        Box(
            modifier = Modifier.size(22.dp).clip(CircleShape)
                .background(if (checked) Brand.accent else Color.Transparent)
                .border(1.5.dp, if (checked) Brand.accent else Brand.dim, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            if (checked) QIcon(QIcons.check, size = 14.dp, tint = Brand.onAccent)
        }
    }
}
