/*
 * Formats conversation names, clock times, day labels, durations and file sizes for the chat
 * screens, and provides the Compose header, round icon button and username-lookup modal that those
 * screens use. The time helpers are built on cal and daysAgo, which compare local calendar
 * midnights, so listTime and dayLabel share the same today, yesterday and weekday cut-offs. The
 * modal keys its input, error and busy state on open. submit first tests for a group link, then
 * normalizes the name and runs lookup in a coroutine, which either calls onFound or returns an
 * error string.
 */
package im.qchat.app.ui.chats

import android.content.Context
import android.widget.Toast

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import im.qchat.app.data.Core
import im.qchat.app.ui.core
import im.qchat.app.ui.hex
import im.qchat.app.ui.components.QButton
import im.qchat.app.ui.components.QButtonSize
import im.qchat.app.ui.components.QIconDef
import im.qchat.app.ui.components.qGlow
import im.qchat.app.ui.components.pressScale
import im.qchat.app.ui.components.QIcon
import im.qchat.app.ui.components.QInput
import im.qchat.app.ui.components.QModal
import im.qchat.app.ui.groups.GroupLinks
import im.qchat.app.ui.onboarding.onboardingError
import im.qchat.app.ui.theme.Brand
import im.qchat.app.ui.theme.qFont
import im.qchat.core.Conversation
import im.qchat.core.QException
import im.qchat.core.normalizeUsername

import java.util.Calendar
import java.util.Locale

import kotlin.math.roundToInt

import kotlinx.coroutines.launch

/**
 * Helpers shared by the Chats tab: the self-destruct presets, times/dates,
 * small icon buttons, username lookup, and error/"coming soon" handling.
 */

// Self-destruct presets: seconds to short label.
internal val timerOptions: List<Pair<UInt, String>> = listOf(
    0u to "Off", 3600u to "1h", 86400u to "1d", 604800u to "1w", 2_419_200u to "4w",
)

// ---- Conversation display -------------------------------------------------------

internal fun Conversation?.shownName(fallback: String? = null): String =
    (this?.displayName ?: this?.name ?: fallback
        ?: this?.let { "Unknown · ${it.peer.hex().take(6)}" } ?: "…")

internal fun Conversation?.handle(fallback: String? = null): String? =
    (this?.name ?: fallback)?.let { "@$it" }

// ---- Time formatting --------------------------------------------------------------

private fun cal(ms: Long) = Calendar.getInstance().apply { timeInMillis = ms }

/**
 * Year and day-of-year must both match, so 31 December and 1 January of the next year differ even
 * though they are adjacent days.
 */
private fun Calendar.sameDay(other: Calendar) =
    get(Calendar.YEAR) == other.get(Calendar.YEAR) && get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR)

private fun daysAgo(ms: Long): Int {
    // Both ends are cut to local midnight before subtracting, so a message sent at 23:59 yesterday
    // counts as one day ago at 00:01 today.
    val then = cal(ms).apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
    val today = cal(System.currentTimeMillis()).apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
    // The difference is divided as a double and rounded, which absorbs 23- or 25-hour
    // daylight-saving days: 23h / 24h = 0.958 rounds to 1. Future timestamps give zero or a
    // negative number.
    return ((today.timeInMillis - then.timeInMillis) / 86_400_000.0).roundToInt()
}

/** Honors the 24-hour clock setting from [ClockStyle]. */
internal fun clockTime(ms: Long): String {
    val c = cal(ms)
    // The hour is zero-padded, so 9:05 in the morning gives "09:05".
    if (ClockStyle.is24h()) return "%02d:%02d".format(Locale.getDefault(), c[Calendar.HOUR_OF_DAY], c[Calendar.MINUTE])
    // Calendar.HOUR runs from 0 to 11, so midnight and noon read 0 and are shown as 12. AM_PM 0
    // means AM, so 13:07 gives "1:07 PM".
    val h = c[Calendar.HOUR]
    return "%d:%02d %s".format(Locale.getDefault(), if (h == 0) 12 else h, c[Calendar.MINUTE], if (c[Calendar.AM_PM] == 0) "AM" else "PM")
}

/** Chats-list column: clock time today, "Yesterday", weekday, else "7 Jun" (with the year outside the current one). */
internal fun listTime(ms: Long): String {
    // A value of d <= 0 also covers future times, which show as a clock time. Days 2 to 6 show a
    // weekday, and 7 or more fall through to the date.
    val d = daysAgo(ms); val c = cal(ms)
    return when {
        d <= 0 -> clockTime(ms)
        d == 1 -> "Yesterday"
        // getDisplayName can return null, in which case the label becomes an empty string rather
        // than "null".
        d < 7 -> c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()) ?: ""
        c[Calendar.YEAR] == cal(System.currentTimeMillis())[Calendar.YEAR] -> "${c[Calendar.DAY_OF_MONTH]} ${c.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault())}"
        else -> "${c[Calendar.DAY_OF_MONTH]} ${c.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault())} ${c[Calendar.YEAR]}"
    }
}

/** Day label: "Today", "Yesterday", weekday, else the full date. */
internal fun dayLabel(ms: Long): String {
    // Uses the same cut-offs as listTime, but with long names, and the full date always includes
    // the year.
    val d = daysAgo(ms); val c = cal(ms)
    return when {
        d <= 0 -> "Today"
        d == 1 -> "Yesterday"
        d < 7 -> c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()) ?: ""
        else -> "${c[Calendar.DAY_OF_MONTH]} ${c.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault())} ${c[Calendar.YEAR]}"
    }
}

/**
 * Both times are read in the device's default time zone through Calendar.getInstance, so the
 * answer depends on that zone.
 */
internal fun isSameDay(a: Long, b: Long) = cal(a).sameDay(cal(b))

// ---- Durations (self-destruct presets) --------------------------------------------

internal fun timerLong(s: UInt): String = when (s) {
    // The presets match timerOptions and get hand-written labels. Only other values fall through
    // to the unit search below.
    0u -> "off"; 3600u -> "1 hour"; 86400u -> "1 day"; 604800u -> "1 week"; 2_419_200u -> "4 weeks"
    else -> when {
        // The largest unit is tried first. 172800 gives "2 days", 7200 is not a multiple of 86400
        // and so gives "2 hours", and 90 matches no unit and gives "90s".
        s % 86_400u == 0u -> "${s / 86_400u} days"
        s % 3_600u == 0u -> "${s / 3_600u} hours"
        s % 60u == 0u -> "${s / 60u} minutes"
        else -> "${s}s"
    }
}

// ---- File metadata + error mapping ----------------------------------------------

internal fun fileSize(bytes: ULong): String {
    // Uses 1024-based units and Locale.US, so the decimal point is always a dot. For example,
    // 1_572_864 gives "1.5 MB".
    val b = bytes.toDouble()
    return when {
        b >= 1_073_741_824 -> "%.1f GB".format(Locale.US, b / 1_073_741_824)
        b >= 1_048_576 -> "%.1f MB".format(Locale.US, b / 1_048_576)
        // KB values are rounded to a whole number by %.0f, so 1536 bytes gives "2 KB".
        b >= 1024 -> "%.0f KB".format(Locale.US, b / 1024)
        else -> "$bytes B"
    }
}

/** Friendly rendering of the client's typed errors. */
internal fun Throwable.describeError(): String =
    if (this is QException) onboardingError(this) else (message ?: "Something went wrong.")

/**
 * The short toast reads, for example, "Stickers is coming soon."
 */
internal fun comingSoon(context: android.content.Context, what: String) =
    Toast.makeText(context, "$what is coming soon.", Toast.LENGTH_SHORT).show()

// ---- Tab header ----------------------------------------------------------------------

/**
 * Tab header: the upper-cased [title] on the left, [actions] in a row on the right.
 */
@Composable
fun TabHeader(title: String, actions: @Composable () -> Unit) {
    // SpaceBetween pushes the title and the actions row to opposite edges.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Locale.ROOT keeps upper-casing independent of the device language, for example Turkish
        // dotted-i rules.
        Text(
            title.uppercase(Locale.ROOT),
            color = Brand.text,
            style = qFont(TextStyle(fontSize = 24.sp, fontWeight = FontWeight.Light, letterSpacing = 0.2.em, lineHeight = 32.sp)),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { actions() }
    }
}

/** Round icon button, 36 dp by default. [filled] puts it on the accent background. */
@Composable
internal fun RoundIconButton(
    icon: QIconDef,
    label: String,
    onClick: () -> Unit,
    filled: Boolean = false,
    size: Dp = 36.dp,
    iconSize: Dp = 18.dp,
    tint: Color = Brand.soft,
    enabled: Boolean = true,
) {
    // One interaction source feeds pressScale, the background choice and clickable, so a single
    // press drives the scale, the tint and the click.
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    // filled is checked before pressed, so a filled button keeps the accent colour while it is
    // held down.
    val bg = when {
        filled -> Brand.accent
        pressed -> Brand.highlight.copy(alpha = 0.05f)
        else -> Color.Transparent
    }
    // indication is null, so the only visual press feedback is the scale and background set here.
    // enabled = false on clickable stops clicks, and the label is exposed as the
    // contentDescription.
    Box(
        Modifier
            .size(size)
            .pressScale(src, 0.95f, if (enabled) 1f else 0.4f)
            .qGlow(CircleShape, enabled = filled)
            .background(bg, CircleShape)
            .clickable(src, indication = null, role = Role.Button, enabled = enabled, onClick = onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        // A filled button always uses Brand.onAccent and ignores tint.
        QIcon(icon, size = iconSize, tint = if (filled) Brand.onAccent else tint)
    }
}

// ---- Modals ----------------------------------------------------------------------

/**
 * Username entry in a [QModal]. Looks the entered username up and calls
 * [onFound] with the peer; a pasted group link goes to [GroupLinks] instead.
 */
@Composable
fun UsernameLookupModal(
    open: Boolean,
    title: String,
    action: String,
    onClose: () -> Unit,
    onFound: (peer: ByteArray, username: String) -> Unit,
) {
    val core = core()
    val scope = rememberCoroutineScope()
    // Keying on open resets the text, error and busy flag each time the modal opens or closes.
    var username by remember(open) { mutableStateOf("") }
    var error by remember(open) { mutableStateOf<String?>(null) }
    var busy by remember(open) { mutableStateOf(false) }

    fun submit() {
        // This prevents a second lookup while one is running, and ignores blank input from the Go
        // key.
        if (busy || username.isBlank()) return
        // A pasted group link is opened through GroupLinks instead of looked up.
        if (core.inviteLinks.isLink(username)) {
            // The raw input is passed on untrimmed, and the modal closes without any lookup.
            GroupLinks.open(username)
            onClose()
            return
        }
        // normalizeUsername returns null for input it rejects, and that null becomes the inline
        // error.
        val name = normalizeUsername(username.trim())
        if (name == null) { error = "That isn't a valid username."; return }
        scope.launch {
            busy = true
            // lookup returns null on success, which also clears any earlier error.
            error = lookup(core, name, onFound)
            busy = false
        }
    }

    QModal(open, title, onClose) {
        Text(
            "Enter their Q Chat username. Only people who know it can reach them.",
            color = Brand.dim, fontSize = 12.sp, lineHeight = 19.5.sp,
        )
        Spacer(Modifier.height(16.dp))
        // Editing the text clears the current error at once.
        QInput(
            username, { username = it; error = null }, "Username",
            error = error, placeholder = "@username",
            imeAction = ImeAction.Go, keyboardActions = KeyboardActions(onGo = { submit() }),
        )
        Spacer(Modifier.height(20.dp))
        // loading reflects busy, while enabled only checks for blank input. submit's own busy
        // check is what blocks repeated taps.
        QButton(action, onClick = { submit() }, enabled = username.isNotBlank(), loading = busy, size = QButtonSize.Md)
    }
}

/** Resolves [name] and hands it to [onFound]; returns an error message, or null on success. */
private suspend fun lookup(core: Core, name: String, onFound: (ByteArray, String) -> Unit): String? =
    try {
        // A null result and QException.NotFound both map to the same message.
        val peer = core.client.lookupUsername(name) ?: return "Nobody has that username."
        // The comparison is on bytes. If account() is null, the result is null rather than true,
        // so the lookup goes on to onFound.
        if (core.client.account()?.accountId?.contentEquals(peer) == true) {
            "That's your own username."
        } else {
            onFound(peer, name)
            null
        }
    } catch (_: QException.NotFound) {
        "Nobody has that username."
    } catch (e: Exception) {
        // Any other exception becomes text through describeError, and the modal stays open showing
        // it.
        e.describeError()
    }
