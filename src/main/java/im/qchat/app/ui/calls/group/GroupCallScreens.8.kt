package im.qchat.app.ui.calls.group

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.call.CallTile
import im.qchat.app.call.GroupCallUi
import im.qchat.app.ui.components.Avatar
import im.qchat.app.ui.components.QIcon
import im.qchat.app.ui.components.QIcons
import im.qchat.app.ui.theme.Brand

/** Participant list: own tiles first, then the sorted remote tiles; tapping a remote, unblocked tile pins it. */
@Composable
private fun ParticipantList(call: GroupCallUi, onPin: (String) -> Unit) {
    // Local tiles come from call.tiles, remotes from call.remotes, and local ones always render
    // first.
    val me = call.tiles.filter { it.local }
    // Booleans sort false before true, so connected tiles come before connecting ones. Names are
    // compared lowercased, so "bob" and "Bob" group together.
    val remotes = call.remotes.sortedWith(
        // Own other devices first, then connected before connecting, then by name.
        compareBy<CallTile>({ if (it.myOtherDevice) 0 else 1 }, { it.connecting }).thenBy { it.name.lowercase() },
    )
    // Scrolling only starts once the rows exceed 420dp.
    Column(
        modifier = Modifier
            .heightIn(max = 420.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        (me + remotes).forEach { t ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .then(
                        if (t.local || t.blocked) Modifier
                        else Modifier.clickable(role = Role.Button, onClickLabel = "Pin") { onPin(t.id) }
                    )
                    .padding(horizontal = 4.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // "?" keeps the avatar from getting an empty name.
                Avatar(
                    name = t.name.ifEmpty { "?" },
                    size = 36.dp,
                    // Blocked participants show no photo.
                    photoData = if (t.blocked) null else t.photo,
                )
                // Weight gives the text the leftover width, so long names ellipsize instead of
                // pushing the icons out.
                Column(Modifier.weight(1f)) {
                    // "You" wins over "Connecting…" for a local tile.
                    Text(
                        if (t.local) "You" else if (t.connecting) "Connecting…" else t.name,
                        color = Brand.text, fontSize = 14.sp, lineHeight = 20.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    // Order sets precedence: a blocked tile shows "Blocked" even when it is pinned
                    // or on another device, and a pinned tile on another device shows "on another
                    // device".
                    val status = when {
                        t.blocked -> "Blocked"
                        t.myOtherDevice -> "on another device"
                        t.id == call.pinned -> "Pinned"
                        else -> null
                    }
                    status?.let {
                        Text(it, color = if (t.blocked) Brand.danger else Brand.dim, fontSize = 11.sp, lineHeight = 16.sp)
                    }
                }
                // Mic and camera icons appear only for connected, unblocked tiles.
                if (!t.connecting && !t.blocked) {
                    QIcon(
                        if (t.audio) QIcons.mic else QIcons.micOff, size = 16.dp,
                        tint = if (t.audio) Brand.soft else Brand.danger,
                    )
                    QIcon(
                        if (t.video) QIcons.video else QIcons.videoOff, size = 16.dp,
                        tint = if (t.video) Brand.soft else Brand.dim,
                    )
                }
            }
        }
    }
}
