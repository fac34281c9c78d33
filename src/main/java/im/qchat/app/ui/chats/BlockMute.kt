package im.qchat.app.ui.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import im.qchat.app.data.Core
import im.qchat.app.ui.core
import im.qchat.app.ui.components.QButton
import im.qchat.app.ui.components.QButtonKind
import im.qchat.app.ui.components.QButtonSize
import im.qchat.app.ui.components.QIcon
import im.qchat.app.ui.components.QIconDef
import im.qchat.app.ui.components.QIcons
import im.qchat.app.ui.components.QModal
import im.qchat.app.ui.theme.Brand
import im.qchat.app.ui.theme.QAppearance
import im.qchat.app.ui.theme.QChatTheme
import im.qchat.app.ui.theme.QPalettes
import im.qchat.core.Conversation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The `muted_until` value meaning "muted until turned back on". `0` means not muted; any other
 * value is the instant the mute ends.
 */
val MUTED_ALWAYS: Long = -1L

/**
 * Whether a conversation whose `muted_until` is [mutedUntil] is muted at [now]: always for
 * [MUTED_ALWAYS], never for `0`, otherwise while the end instant lies in the future.
 */
fun isMuted(mutedUntil: Long, now: Long = System.currentTimeMillis()): Boolean =
    when (mutedUntil) {
        // Only 0 and MUTED_ALWAYS are special. Any other value is compared with now, so an end
        // instant that has passed, or any other negative value, counts as not muted.
        0L -> false
        MUTED_ALWAYS -> true
        else -> mutedUntil > now
    }

/**
 * The mute label for a chat. `null` when not muted; [MUTED_ALWAYS] reads "Muted". Otherwise the
 * end time is given with [clockTime], prefixed by its [dayLabel] unless it is today
 * ("Muted until 21:30").
 */
fun muteLabel(mutedUntil: Long, now: Long = System.currentTimeMillis()): String? =
    if (!isMuted(mutedUntil, now)) {
        null
    } else if (mutedUntil == MUTED_ALWAYS) {
        "Muted"
    } else {
        val day = dayLabel(mutedUntil)
        val time = clockTime(mutedUntil)
        // This relies on dayLabel returning exactly "Today" for the current day. With an end of
        // 21:30 today this reads "Muted until 21:30", and on any other day the day label comes
        // before the time.
        if (day == "Today") "Muted until $time" else "Muted until $day $time"
    }

/**
 * The name the block prompt uses for a contact: their handle when there is one, their shown name
 * otherwise.
 */
fun Conversation.blockName(fallback: String? = null): String =
    handle(fallback) ?: shownName(fallback)

/**
 * Apply one mute choice from [MuteModal]: closes the sheet first, then writes the mute and reports
 * success through [onChanged] or the failure through [onError].
 */
private fun applyMute(
    onClose: () -> Unit,
    scope: CoroutineScope,
    core: Core,
    peer: ByteArray,
    onChanged: () -> Unit,
    onError: (String) -> Unit,
    until: Long,
) {
    // The sheet closes before the write starts, whatever its outcome. A failure therefore goes to
    // onError, because there is no open sheet to show it in.
    onClose()
    scope.launch {
        runCatching { core.client.setMuted(peer, until.toULong()) }
            .onSuccess { onChanged() }
            .onFailure { onError(it.describeError()) }
    }
}

/** The mute sheet — one tap sets a mute duration, or clears the mute. */
@Composable
fun MuteModal(
    open: Boolean,
    peer: ByteArray,
    mutedUntil: Long,
    onClose: () -> Unit,
    onChanged: () -> Unit,
    onError: (String) -> Unit,
) {
    val core = core()
    val scope = rememberCoroutineScope()
    QModal(open = open, title = "Mute notifications", onClose = onClose) {
        // When muted, the summary starts with the muteLabel text, such as "Muted until 21:30".
        // Otherwise it explains what muting does.
        val summary =
            muteLabel(mutedUntil)?.let { "$it. New messages still arrive and count as unread." }
                ?: "No notifications from this chat. Messages still arrive and count as unread; " +
                    "calls still ring."
        Text(summary, color = Brand.dim, fontSize = 12.sp, lineHeight = 18.sp)

        Spacer(Modifier.height(16.dp))
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The end instant is computed at tap time, not at composition time.
            for (option in MuteFor.entries) {
                QButton(
                    option.label,
                    onClick = {
                        applyMute(
                            onClose = onClose,
                            scope = scope,
                            core = core,
                            peer = peer,
                            onChanged = onChanged,
                            onError = onError,
                            until = option.until(System.currentTimeMillis()),
                        )
                    },
                    kind = QButtonKind.Ghost,
                    size = QButtonSize.Md,
                )
            }
            // Unmute appears only while the chat is muted. It writes 0, which isMuted treats as
            // not muted.
            if (isMuted(mutedUntil)) {
                QButton(
                    "Unmute",
                    onClick = {
                        applyMute(
                            onClose = onClose,
                            scope = scope,
                            core = core,
                            peer = peer,
                            onChanged = onChanged,
                            onError = onError,
                            until = 0L,
                        )
                    },
                    size = QButtonSize.Md,
                    icon = QIcons.speaker,
                )
            }
        }
    }
}

/**
 * The block sheet — asks for confirmation either way. [onDone] runs once the change has been
 * written.
 */
@Composable
fun BlockModal(
    open: Boolean,
    peer: ByteArray,
    name: String,
    block: Boolean,
    onClose: () -> Unit,
    onDone: () -> Unit,
) {
    val core = core()
    val scope = rememberCoroutineScope()
    // Both values outlive a close and reopen of the sheet. Dismiss and Cancel clear error so that
    // an old message does not show on the next open.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    val title = if (block) "Block" else "Unblock"
    // Closing is ignored while a change is in flight; otherwise it clears the error.
    val dismiss = { if (!busy) { error = null; onClose() } }
    QModal(open = open, title = title, onClose = dismiss) {
        Text(
            if (block) {
                "Block $name? They won't be able to message or call you, and they won't be " +
                    "told. Your other devices block them too."
            } else {
                "Unblock $name? Their messages and calls reach you again from now on. " +
                    "Anything they sent while blocked stays gone."
            },
        )
        error?.let {
            Text(
                it,
                color = Brand.danger,
                fontSize = 12.sp,
                lineHeight = 16.sp,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
        Spacer(Modifier.height(20.dp))
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            QButton(
                title,
                onClick = {
                    scope.launch {
                        // busy is set inside the coroutine, so it holds from the start of the
                        // write until its result. While it is set, dismiss ignores closing and
                        // Cancel is disabled.
                        busy = true
                        runCatching {
                            core.client.setBlocked(peer, block)
                        }
                            .onSuccess { error = null; onClose(); onDone() }
                            .onFailure { error = it.describeError() }
                        // This runs after success and after failure alike, because runCatching
                        // catches the failure. The sheet is therefore idle again the next time it
                        // opens.
                        busy = false
                    }
                },
                kind = if (block) QButtonKind.Danger else QButtonKind.Primary,
                loading = busy,
                size = QButtonSize.Md,
            )
            QButton(
                "Cancel",
                onClick = { error = null; onClose() },
                kind = QButtonKind.Ghost,
                // Disabled while the change is in flight.
                enabled = !busy,
                size = QButtonSize.Md,
            )
        }
    }
}

/** Bar telling the user they blocked [name], with an Unblock button. */
@Composable
fun BlockedBar(
    name: String,
    onUnblock: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(16.dp)
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .clip(shape)
                .background(Brand.surface.copy(alpha = 0.9f))
                .border(1.dp, Brand.line, shape)
                .padding(start = 14.dp, top = 6.dp, end = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        QIcon(QIcons.block, tint = Brand.dim, size = 16.dp)
        Text(
            "You blocked $name",
            color = Brand.soft,
            fontSize = 13.sp,
            lineHeight = 18.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            modifier = Modifier.weight(1f),
        )
        QButton("Unblock", onClick = onUnblock, kind = QButtonKind.Ghost, size = QButtonSize.Sm)
    }
}

/**
 * A row of the overflow menu.
 *
 * @param hint the line under the label, if any.
 * @param danger draws the icon and the label in the danger colour.
 */
@Composable
fun MenuRow(
    icon: QIconDef,
    label: String,
    hint: String? = null,
    danger: Boolean = false,
    onClick: () -> Unit,
) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .clickable(role = Role.Button, onClick = onClick)
                .padding(horizontal = 8.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        QIcon(icon, tint = if (danger) Brand.danger else Brand.soft, size = 18.dp)
        // The weight lets the text column take the remaining width while the icon keeps its 18dp
        // size.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                label,
                color = if (danger) Brand.danger else Brand.text,
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal,
                lineHeight = 20.sp,
            )
            if (hint != null) {
                Text(hint, color = Brand.dim, fontSize = 11.sp, lineHeight = 16.sp)
            }
        }
    }
}

/**
 * This is a sample shared by both previews, so each palette renders the same bar and menu rows.
 */
@Composable
fun BlockMuteSample() {
    Column(
        modifier = Modifier.background(Brand.bg).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        BlockedBar(name = "@frost.42", onUnblock = {})
        MenuRow(QIcons.muted, "Mute notifications", hint = "Muted until 21:30", onClick = {})
        MenuRow(QIcons.block, "Block @frost.42", danger = true, onClick = {})
    }
}

@Preview
@Composable
private fun BlockMuteQPreview() {
    QChatTheme(QAppearance(QPalettes.quantum)) { BlockMuteSample() }
}

@Preview
@Composable
private fun BlockMuteGlacierPreview() {
    QChatTheme(QAppearance(QPalettes.glacier)) { BlockMuteSample() }
}
