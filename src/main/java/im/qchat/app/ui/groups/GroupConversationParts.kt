/*
 * Compose pieces for a group chat's message list and info sheet. A sender's name colour comes from
 * senderColour, which picks one of two eight-entry palettes by Brand.light and indexes it with
 * GroupText.colourSlot; SenderLabel draws that colour next to a small avatar. The message-info
 * modal moves through three states depending on whether read receipts are still loading (null),
 * unavailable, or present with a reader list. One private sample feeds two previews, so the same
 * widgets can be checked under two palettes.
 */
package im.qchat.app.ui.groups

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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import im.qchat.app.data.groups.GroupReadBy
import im.qchat.app.data.groups.SampleGroups
import im.qchat.app.ui.chats.clockTime
import im.qchat.app.ui.chats.dayLabel
import im.qchat.app.ui.components.Avatar
import im.qchat.app.ui.components.NameWithTier
import im.qchat.app.ui.components.QButton
import im.qchat.app.ui.components.QButtonSize
import im.qchat.app.ui.components.QIcon
import im.qchat.app.ui.components.QIcons
import im.qchat.app.ui.components.QModal
import im.qchat.app.ui.theme.Brand
import im.qchat.app.ui.theme.QAppearance
import im.qchat.app.ui.theme.QChatTheme
import im.qchat.app.ui.theme.QPalettes

// Small message-list pieces of the group conversation: the inline system notice, the
// composer-area notice, the sender label above incoming messages, and the message-info modal.

/** Per-member name colours, picked by [GroupText.colourSlot] so a given account always gets the
 *  same colour; one palette for dark themes and one for light themes. */
private val SenderColoursDark = listOf(
    Color(0xFF7DD3FC), Color(0xFFA5B4FC), Color(0xFFF9A8D4), Color(0xFF86EFAC),
    Color(0xFFFCD34D), Color(0xFFFDBA74), Color(0xFF5EEAD4), Color(0xFFC4B5FD),
)
/**
 * Same length as the dark list, so switching theme changes the colour set but not the slot count
 * handed to colourSlot.
 */
private val SenderColoursLight = listOf(
    Color(0xFF0369A1), Color(0xFF4338CA), Color(0xFFBE185D), Color(0xFF15803D),
    Color(0xFFA16207), Color(0xFFC2410C), Color(0xFF0F766E), Color(0xFF6D28D9),
)

/**
 * The slot is computed against whichever palette is active and used as a direct list index, so
 * colourSlot has to return a value from 0 up to size minus 1, here 0 to 7.
 */
@Composable
fun senderColour(accountId: String): Color {
    val list = if (Brand.light) SenderColoursLight else SenderColoursDark
    return list[GroupText.colourSlot(accountId, list.size)]
}

/** Tappable label above a received message: a 20 dp avatar and the name in the sender's colour,
 *  with an optional tier badge. */
@Composable
fun SenderLabel(
    accountId: String, name: String, avatarPath: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    badge: String? = null,
    official: Boolean = false,
) {
    // Modifier order matters: the start and bottom padding sit outside the clip and the tap area,
    // clip comes before clickable so the press ripple is a capsule, and the end padding sits
    // inside the tap area to give the name room before the capsule edge.
    Row(
        modifier
            .padding(start = 2.dp, bottom = 2.dp)
            .clip(CircleShape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(end = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Avatar(name, size = 20.dp, imagePath = avatarPath, official = official)
        // weight(1f, false) lets a long name shrink and truncate inside the row without stretching
        // a short name to fill the width.
        NameWithTier(
            name, badge,
            Modifier.weight(1f, false),
            false,
            TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Medium, lineHeight = 16.sp),
            senderColour(accountId),
            official = official,
        )
    }
}

/** An inline system notice: a centred chip for membership events and similar. Optional trailing
 *  action, e.g. "Open". */
@Composable
fun GroupSystemNotice(text: String, action: String? = null, onAction: (() -> Unit)? = null) {
    // The full-width Box only centres the chip; widthIn caps the chip at 320 dp, so longer notices
    // wrap onto several lines instead of spanning the screen.
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Row(
            Modifier
                .widthIn(max = 320.dp)
                .clip(CircleShape)
                .background(Brand.card.copy(alpha = 0.7f))
                .border(1.dp, Brand.line, CircleShape)
                .padding(horizontal = 12.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(text, color = Brand.dim, fontSize = 11.sp, textAlign = TextAlign.Center, lineHeight = 16.sp)
            // The action appears only when both the label and the callback are supplied; passing
            // just one of them shows plain notice text.
            if (action != null && onAction != null) {
                // Only the action word is clickable, not the whole chip.
                Text(action, color = Brand.soft, fontSize = 11.sp, fontWeight = FontWeight.Medium,
                    lineHeight = 16.sp, modifier = Modifier.clickable(role = Role.Button, onClick = onAction))
            }
        }
    }
}

/** The notice in the composer's place when you can't send: lock icon plus the reason on a soft
 *  capsule. */
@Composable
fun GroupComposerNotice(text: String) {
    // Unlike the system notice, this capsule fills the full width, standing in for the composer
    // bar.
    Box(
        Modifier
            .fillMaxWidth()
            .clip(CircleShape)
            .background(Brand.card.copy(alpha = 0.7f))
            .border(1.dp, Brand.line, CircleShape)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            QIcon(QIcons.lock, size = 12.dp, tint = Brand.dim)
            Text(text, color = Brand.dim, fontSize = 12.sp, lineHeight = 16.sp, textAlign = TextAlign.Center)
        }
    }
}

/** Message info: when it was sent, its status and who read it. A null [readBy] means the readers
 *  are still loading; an unavailable one means receipts aren't shown for this group. */
@Composable
fun GroupMessageInfoModal(
    open: Boolean, sentAt: Long, status: String, readBy: GroupReadBy?, onClose: () -> Unit,
) {
    QModal(open, title = "Message info", onClose = onClose) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
            InfoLine("Sent", "${dayLabel(sentAt)} · ${clockTime(sentAt)}")
            InfoLine("Status", status)
            // The null check comes first so the later branches can read readBy.available and
            // readBy.readers through Kotlin's smart cast.
            when {
                readBy == null ->
                    Text("Loading who read it…", color = Brand.dim, fontSize = 12.sp, lineHeight = 16.sp)
                !readBy.available ->
                    Text("Read receipts aren't shown in groups over 100 members.", color = Brand.dim,
                        fontSize = 12.sp, lineHeight = 17.sp)
                else -> {
                    Text(GroupText.readBy(readBy)!!, color = Brand.text, fontSize = 14.sp,
                        fontWeight = FontWeight.Medium, lineHeight = 20.sp)
                    if (readBy.readers.isNotEmpty()) {
                        // Capping the height at 280 dp makes a long reader list scroll inside the
                        // modal, keeping the OK button in view.
                        LazyColumn(
                            Modifier.fillMaxWidth().heightIn(max = 280.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            val readers = readBy.readers
                            // Keys must be unique in a LazyColumn, so each account id may appear
                            // only once among the readers; keying by account keeps each row's
                            // identity when the list reloads.
                            items(readers.size, key = { readers[it].member.accountId }) { i ->
                                val entry = readers[i]
                                Row(
                                    Modifier.fillMaxWidth(),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                                ) {
                                    Avatar(entry.member.title, size = 32.dp)
                                    Column(Modifier.weight(1f)) {
                                        Text(entry.member.title, color = Brand.text, fontSize = 14.sp,
                                            fontWeight = FontWeight.Medium, lineHeight = 20.sp,
                                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                                        Text("Read ${clockTime(entry.readAt)}", color = Brand.dim,
                                            fontSize = 11.sp, lineHeight = 16.sp)
                                    }
                                }
                            }
                        }
                    }
                    // This note appears whenever receipts are available, including when nobody has
                    // read the message yet and the list is skipped.
                    Text("Only people with read receipts on are counted. Receipts go only to you.",
                        color = Brand.dim, fontSize = 11.sp, lineHeight = 16.sp)
                }
            }
            // Adds 4 dp to the column's 10 dp spacing, so the button sits 14 dp below the content
            // above it.
            Spacer(Modifier.height(4.dp))
            QButton("OK", onClose, size = QButtonSize.Md)
        }
    }
}

/**
 * Label and value on one row: the weighted label takes up the spare width, which pushes the value
 * to the right edge.
 */
@Composable
private fun InfoLine(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Brand.dim, fontSize = 13.sp, lineHeight = 18.sp,
            modifier = Modifier.weight(1f))
        Text(value, color = Brand.text, fontSize = 13.sp, fontWeight = FontWeight.Medium,
            lineHeight = 18.sp)
    }
}

/**
 * Shared body for both previews below; nothing outside them calls it.
 */
@Suppress("unused")
@Composable
private fun GroupBitsSample() {
    // Indexes 1 and 2 are used below, so the sample group needs at least three members.
    val m = SampleGroups.bookClub.members
    Column(
        Modifier.background(Brand.bg).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start,
    ) {
        GroupSystemNotice("Alice added Bob and Carol")
        GroupSystemNotice("This group moved to a new group", "Open") {}
        // Two different accounts with different badges, so the preview shows two distinct sender
        // colours and tier labels side by side.
        SenderLabel(m[1].accountId, m[1].title, null, onClick = {}, badge = "elite")
        SenderLabel(m[2].accountId, m[2].title, null, onClick = {}, badge = "pro")
        GroupComposerNotice("Only admins can send messages")
    }
}

/**
 * Renders the sample under the quantum palette; together with the glacier preview, it lets the
 * notices and sender colours be compared under two appearances.
 */
@Preview @Composable
private fun GroupBitsDarkPreview() {
    QChatTheme(QAppearance(QPalettes.quantum)) { GroupBitsSample() }
}

@Preview @Composable
private fun GroupBitsGlacierPreview() {
    QChatTheme(QAppearance(QPalettes.glacier)) { GroupBitsSample() }
}
