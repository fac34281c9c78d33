/*
 * Renders an abuse-report modal for either an account or a group, and sends the chosen reason,
 * comment, attach flag and (for accounts) block flag through the core client on a coroutine.
 * ReportModal keeps all form state in Compose state keyed on the target and builds the form from
 * the fixed reason list. ReasonRow draws one radio entry of that list, and CheckRow draws one
 * toggle. On success the modal shows a toast, closes, then tells the caller whether a block was
 * requested. On failure the error text stays inside the form so the user can retry.
 */
package im.qchat.app.ui.chats

import android.widget.Toast

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import im.qchat.app.ui.core
import im.qchat.app.ui.components.QButton
import im.qchat.app.ui.components.QButtonSize
import im.qchat.app.ui.components.QIcon
import im.qchat.app.ui.components.QIcons
import im.qchat.app.ui.components.QInput
import im.qchat.app.ui.components.QModal
import im.qchat.app.ui.theme.Brand
import im.qchat.core.QException

import kotlinx.coroutines.launch

// UI limit on the comment length.
private const val REPORT_COMMENT_MAX = 1000

// Reason code sent with the report, and the label shown for it.
private val ReportReasons = listOf(
    "spam" to "Spam",
    "harassment" to "Harassment or bullying",
    "hate" to "Hate speech",
    "sexual_content" to "Sexual content",
    "child_safety" to "Child safety (abuse or exploitation of a minor)",
    "violence" to "Violence or threats",
    "impersonation" to "Impersonation",
    "other" to "Something else",
)

/**
 * The abuse-report flow. Two forms:
 *  - [ReportTarget.Account]: reason + comment, an opt-in "attach recent messages" toggle,
 *    and a "also block this sender" checkbox.
 *  - [ReportTarget.Group]: reason + comment, same attach toggle. No block option.
 *
 * [target] doubles as the render trigger; null hides the modal. [onDone] fires after a
 * successful send with whether the sender was also blocked.
 */
@Composable
fun ReportModal(
    target: ReportTarget?,
    onClose: () -> Unit,
    onDone: (hide: Boolean) -> Unit = {},
) {
    // This return comes before any remember call, so nothing is held while the modal is hidden.
    // Each new target value then starts from fresh state, because every remember below is keyed on
    // it.
    if (target == null) return

    val core = core()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Every field resets keyed on target.
    var reason by remember(target) { mutableStateOf<String?>(null) }
    // The comment is kept untrimmed while typing and is trimmed only at send time, so a
    // whitespace-only comment is sent as an empty string.
    var comment by remember(target) { mutableStateOf("") }
    // Both default to on; the user unticks to opt out.
    var include by remember(target) { mutableStateOf(true) }
    var block by remember(target) { mutableStateOf(true) }
    // While busy is true, the close request is ignored, the input is disabled and the button shows
    // loading. It is set on send and cleared after either outcome.
    var busy by remember(target) { mutableStateOf(false) }
    var error by remember(target) { mutableStateOf<String?>(null) }

    // acc is null for a group target. That null decides the title, the wording of the include
    // label and whether the block row appears.
    val acc = target as? ReportTarget.Account

    QModal(
        open = true,
        title = if (acc != null) "Report ${acc.name}" else "Report group",
        onClose = { if (!busy) onClose() },
    ) {
        // Scroll the form within the modal.
        Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
            Text(
                "Why are you reporting this?",
                color = Brand.dim, fontSize = 12.sp, lineHeight = 18.sp,
            )
            Spacer(Modifier.height(8.dp))
            // One shared reason list for both targets.
            Column(Modifier.selectableGroup()) {
                // Each pair is destructured so that the code is stored in state and the label is
                // shown. Picking any reason also clears a previous send error.
                ReportReasons.forEach { (code, label) ->
                    val selected = reason == code
                    ReasonRow(label, selected, onClick = { reason = code; error = null })
                }
            }

            Spacer(Modifier.height(12.dp))
            // onValueChange truncates with take, so pasting 1200 characters stores only the first
            // 1000.
            QInput(
                value = comment,
                onValueChange = { comment = it.take(REPORT_COMMENT_MAX) },
                placeholder = "Add details (optional)",
                singleLine = false,
                minLines = 2,
                enabled = !busy,
                maxLines = 5,
            )

            Spacer(Modifier.height(12.dp))
            // The label states exactly what is shared with Q Chat for review.
            val includeLabel = when {
                acc == null -> "Include the last 10 messages in this group (they will be sent to Q Chat for review)"
                // A non-null upToSentAt means the account report is anchored at one message, so
                // the label promises that message plus at most 9 older ones instead of the latest
                // 10.
                acc.upToSentAt != null ->
                    "Include this message and up to 9 earlier ones from ${acc.name} (they will be sent to Q Chat for review)"
                else -> "Include the last 10 messages from ${acc.name} (they will be sent to Q Chat for review)"
            }
            CheckRow(includeLabel, include) { include = it }

            if (acc != null) {
                // The block state also exists for groups and stays true there, but it is never
                // read for them. The group call omits it, and onDone checks the target type first.
                CheckRow("Also block ${acc.name}", block) { block = it }
            }

            error?.let {
                Text(
                    it,
                    modifier = Modifier.padding(top = 8.dp),
                    color = Brand.danger, fontSize = 12.sp, lineHeight = 16.sp,
                )
            }

            Spacer(Modifier.height(16.dp))
            // The early return on a null reason mirrors enabled = reason != null. The target is
            // copied into t so that the coroutine uses the target that was current when the user
            // tapped.
            QButton(
                "Send report",
                onClick = {
                    val r = reason ?: return@QButton
                    val t = target
                    busy = true
                    error = null
                    scope.launch {
                        // Any exception from either client call lands in onFailure instead of
                        // escaping the scope. Whichever branch runs, execution continues to the
                        // busy reset.
                        runCatching {
                            when (t) {
                                is ReportTarget.Account -> core.client.report(
                                    t.peer, r, comment.trim(), include,
                                    t.groupId, t.upToSentAt, block,
                                )
                                is ReportTarget.Group -> {
                                    core.client.reportGroup(t.groupId, r, comment.trim(), include)
                                }
                            }
                        }.onSuccess {
                            Toast.makeText(context, "Thanks, we'll review it", Toast.LENGTH_SHORT).show()
                            onClose()
                            // onClose runs before onDone. The flag passed to onDone is true only
                            // for an account report with block still ticked; a group report always
                            // passes false.
                            onDone(t is ReportTarget.Account && block)
                        }.onFailure { e ->
                            // Rate limiting gets its own message.
                            error = if (e is QException.RateLimited)
                                "You've sent a lot of reports. Try again later."
                            else e.describeError()
                        }
                        // busy is cleared after both success and failure, which re-enables the
                        // button for another attempt.
                        busy = false
                    }
                },
                enabled = reason != null,
                loading = busy,
                size = QButtonSize.Md,
            )
        }
    }
}

@Composable
private fun ReasonRow(label: String, selected: Boolean, onClick: () -> Unit) {
    // The selectable modifier with Role.RadioButton, inside the parent selectableGroup, gives
    // accessibility services radio semantics. The whole padded row is the tap target, not just the
    // circle.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .selectable(selected = selected, onClick = onClick, role = Role.RadioButton)
            .padding(horizontal = 4.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A 1.5dp radio: accent ring + dot when selected, hairline ring otherwise.
        Box(
            Modifier.size(18.dp)
                .border(1.5.dp, if (selected) Brand.accent else Brand.line, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The 9dp dot is half of the 18dp ring and is centred by the Box's contentAlignment.
            if (selected) Box(Modifier.size(9.dp).background(Brand.accent, CircleShape))
        }
        Text(label, color = Brand.text, fontSize = 14.sp, lineHeight = 20.sp)
    }
}

/** A small check-box row. */
@Composable
private fun CheckRow(label: String, checked: Boolean, onToggle: (Boolean) -> Unit) {
    // 5dp check-box shape.
    val sq = RoundedCornerShape(5.dp)
    // toggleable hands onToggle the negation of checked on each tap. Top alignment plus the box's
    // 1dp top padding keeps the square level with the first line when a long label wraps.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .toggleable(value = checked, onValueChange = onToggle, role = Role.Checkbox)
            .padding(horizontal = 4.dp, vertical = 8.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(
            Modifier.padding(top = 1.dp).size(18.dp).clip(sq)
                .background(if (checked) Brand.accent else Brand.surface)
                .border(1.5.dp, if (checked) Brand.accent else Brand.line, sq),
            contentAlignment = Alignment.Center,
        ) { if (checked) QIcon(QIcons.check, tint = Brand.onAccent, size = 12.dp) }
        // weight(1f) gives the label all the width left after the 18dp box and spacing, so the
        // long include labels wrap instead of pushing the box off-screen.
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = Brand.soft, fontSize = 13.sp, lineHeight = 19.sp,
        )
    }
}
