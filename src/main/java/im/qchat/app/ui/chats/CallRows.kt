/*
 * Turns call-log entries into one-line text and draws each as a centred, tappable pill in a chat's
 * history. callDuration formats seconds as a clock string. callRowLabel combines direction, media
 * kind and outcome, and uses callDuration only for answered calls. CallRecordRow shows that label
 * with an icon and the local start time, and passes the entry's video flag to its callback. The
 * private helpers at the end build sample entries and preview them under two theme palettes.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.ui.components.QIcon
import im.qchat.app.ui.components.QIcons
import im.qchat.app.ui.theme.Brand
import im.qchat.app.ui.theme.QAppearance
import im.qchat.app.ui.theme.QChatTheme
import im.qchat.app.ui.theme.QPalettes
import im.qchat.app.ui.theme.qFont
import im.qchat.core.CallLogEntry
import im.qchat.core.CallOutcome
import java.text.DateFormat
import java.util.Date

/** Duration of an answered call as M:SS / H:MM:SS. */
fun callDuration(secs: Int): String {
    // `%` and `/` bind equally and run left to right, so `m` is (secs % 3600) / 60. For example,
    // 3725 gives h=1, m=2, s=5 and the string "1:02:05", while 45 gives "0:45" because the hour
    // part is dropped when h is 0.
    val h = secs / 3600
    val m = secs % 3600 / 60
    val s = secs % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}

/** The line a CallRecordRow renders: "Outgoing voice call · 4:12" /
 *  "Missed video call" / "Incoming voice call · Declined". */
fun callRowLabel(c: CallLogEntry): String {
    val kind = if (c.video) "video call" else "voice call"
    // Missed calls return early with no direction or outcome suffix, so both incoming and outgoing
    // misses read just "Missed voice call" or "Missed video call".
    if (c.outcome == CallOutcome.MISSED) return "Missed $kind"
    val dir = if (c.outgoing) "Outgoing" else "Incoming"
    val how = when (c.outcome) {
        CallOutcome.ANSWERED -> callDuration(c.durationSecs.toInt())
        CallOutcome.DECLINED -> "Declined"
        CallOutcome.NO_ANSWER -> "No answer"
        CallOutcome.CANCELLED -> "Cancelled"
        CallOutcome.BUSY -> "Busy"
        CallOutcome.FAILED -> "Failed"
        CallOutcome.ANSWERED_ELSEWHERE -> "Answered on another device"
        // This branch is never reached because of the early return above; it keeps the `when`
        // expression exhaustive over CallOutcome.
        CallOutcome.MISSED -> ""
    }
    return "$dir $kind · $how"
}

/** One centred call-history divider: a clickable pill with a voice/video icon,
 *  the callRowLabel line and the call time; tapping it calls back. `onCall`
 *  carries the video flag. */
@Composable
fun CallRecordRow(c: CallLogEntry, onCall: (Boolean) -> Unit) {
    val missed = c.outcome == CallOutcome.MISSED
    val label = callRowLabel(c)
    // `Date(Long)` takes epoch milliseconds, so `startedAt` is read as ms. The SHORT time format
    // follows the device's default locale and time zone.
    val time = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(c.startedAt.toLong()))
    // This tint is used only by the icon; the label text and the pill's fill and border make their
    // own missed/normal choice below.
    val tint = if (missed) Brand.danger else Brand.soft
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // Modifier order matters here. `clip` comes before `background` and `clickable` so the
        // fill and the ripple are both rounded. `padding` comes last, so the whole padded pill is
        // the touch target.
        Row(
            Modifier
                .widthIn(max = 320.dp)
                .clip(CircleShape)
                .background(if (missed) Brand.danger.copy(alpha = 0.1f) else Brand.card.copy(alpha = 0.7f))
                .border(1.dp, if (missed) Brand.danger.copy(alpha = 0.45f) else Brand.line, CircleShape)
                .clickable(role = Role.Button) { onCall(c.video) }
                // TalkBack reads it as a button: the label already says incoming/
                // outgoing/missed + the duration; the action matters.
                .semantics { contentDescription = "$label at $time. Call back" }
                .padding(horizontal = 12.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            QIcon(if (c.video) QIcons.video else QIcons.calls, size = 13.dp, tint = tint)
            // `weight(1f)` lets the label shrink and ellipsize on one line, so the time on the
            // right stays visible. "tnum" gives tabular digits so durations line up across rows.
            Text(
                label, style = qFont(TextStyle(fontSize = 11.sp, lineHeight = 16.sp, fontFeatureSettings = "tnum")),
                color = if (missed) Brand.danger else Brand.text,
                softWrap = false, overflow = TextOverflow.Ellipsis, maxLines = 1,
                modifier = Modifier.weight(1f),
            )
            Text(time, color = Brand.dim, fontSize = 10.sp, lineHeight = 16.sp)
        }
    }
}

/**
 * The missed flag passed to CallLogEntry is derived from the outcome, so each sample entry stays
 * consistent with what callRowLabel and CallRecordRow check.
 */
private fun previewEntry(outgoing: Boolean, video: Boolean, outcome: CallOutcome, secs: Int = 0) = CallLogEntry(
    1, ByteArray(16), 1u, video, outgoing,
    1_760_000_000_000u, secs.toUInt(),
    outcome == CallOutcome.MISSED, outcome,
)

@Composable private fun CallRowsSample() {
    Column(
        Modifier.background(Brand.bg).padding(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start,
    ) {
        // 252 seconds renders as "4:12" on this first row, and the 45 seconds on the next row
        // renders as "0:45".
        CallRecordRow(previewEntry(true, false, CallOutcome.ANSWERED, 252)) {}
        CallRecordRow(previewEntry(false, true, CallOutcome.ANSWERED, 45)) {}
        CallRecordRow(previewEntry(false, false, CallOutcome.MISSED)) {}
        CallRecordRow(previewEntry(true, true, CallOutcome.NO_ANSWER)) {}
        CallRecordRow(previewEntry(true, false, CallOutcome.DECLINED)) {}
        CallRecordRow(previewEntry(true, false, CallOutcome.CANCELLED)) {}
    }
}

/**
 * The 320 dp preview width matches the pill's maximum width, so the longest labels show their
 * ellipsis.
 */
@Preview(name = "CallRows", widthDp = 320, showBackground = true)
@Composable private fun CallRowsPreview() = QChatTheme(QAppearance()) { CallRowsSample() }

@Preview(name = "CallRows — Glacier", widthDp = 320, showBackground = true)
@Composable private fun CallRowsGlacierPreview() = QChatTheme(QAppearance(QPalettes.glacier)) { CallRowsSample() }
