/*
 * Renders view-once attachment messages in a chat as a compact bubble, and provides the composer's
 * view-once switch and its hint. ViewOnceBubble reads a Message, picks one of four states
 * (expired, opened, waiting, sealed) and a media kind, and passes them to ViewOnceBubbleLayout,
 * which draws them and holds no state of its own. ViewOnceIcon, a ring with a "1" in it, is shared
 * by the bubble, the toggle and the hint. rememberViewOnceHint turns changes of the toggle value
 * into a short-lived visibility flag for ViewOnceHint. The previews show every state against two
 * palettes.
 */
package im.qchat.app.ui.chats

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.toggleable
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
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import im.qchat.app.ui.components.BubbleStatus
import im.qchat.app.ui.components.ChatBubble
import im.qchat.app.ui.components.QIcon
import im.qchat.app.ui.components.QIcons
import im.qchat.app.ui.components.qAlpha
import im.qchat.app.ui.theme.Brand
import im.qchat.app.ui.theme.QAppearance
import im.qchat.app.ui.theme.QChatTheme
import im.qchat.app.ui.theme.QPalettes
import im.qchat.core.Message
import im.qchat.core.MessageStatus

import kotlinx.coroutines.delay

/**
 * Only the first attachment is checked, and the voice flag wins over the content type. For
 * example, a voice note typed "audio/ogg" gives Voice, "video/mp4" gives Video, "application/pdf"
 * gives Media, and a message with no attachments also gives Media.
 */
fun viewOnceKindOf(m: Message): ViewOnceKind {
    val a = m.attachments.firstOrNull() ?: return ViewOnceKind.Media
    return when {
        a.voice -> ViewOnceKind.Voice
        // The prefix match is case-sensitive, so a type of "Image/png" falls through to Media.
        a.contentType.startsWith("image/") -> ViewOnceKind.Photo
        a.contentType.startsWith("video/") -> ViewOnceKind.Video
        else -> ViewOnceKind.Media
    }
}

/**
 * Returns the kind's label string for callers that only need the text.
 */
internal fun viewOnceKind(m: Message): String = viewOnceKindOf(m).label

/**
 * The Box clears its semantics, so screen readers skip the icon. Callers that need a spoken name,
 * such as the toggle and the bubble, set it on their own container.
 */
@Composable
fun ViewOnceIcon(
    filled: Boolean,
    modifier: Modifier = Modifier,
    size: Dp = 22.dp,
    color: Color = Brand.soft,
    numberColor: Color? = null,
) {
    Box(
        modifier = modifier.size(size).clearAndSetSemantics { },
        contentAlignment = Alignment.Center,
    ) {
        // An explicit numberColor wins. Otherwise a filled disk uses Brand.bg so the "1" stands
        // out from the solid fill, and an outline uses the ring color.
        val numCol = numberColor ?: if (filled) Brand.bg else color
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Inside the Canvas, this.size is the draw area in pixels, while size in the Text
            // below is the Dp parameter. The smaller side keeps the ring round in a non-square
            // box.
            val s = this.size.minDimension
            // The stroke is 9% of the side, never under 1.2 px. For example, 22.dp at density 2 is
            // 44 px, which gives a 3.96 px stroke.
            val stroke = (s * 0.09f).coerceAtLeast(1.2f)
            // Insetting the radius by half the stroke keeps the stroked ring inside the canvas.
            val r = s / 2f - stroke / 2f
            if (filled) {
                // The filled disk adds the half stroke back, so its radius is s/2 and it fills the
                // box.
                drawCircle(color = color, radius = r + stroke / 2f)
            } else {
                // Dashed ring split into 16 segments around the circle.
                val perimeter = (2 * Math.PI * r).toFloat()
                // Each of the 16 segments is 62% dash and 38% gap. With s=44 and r≈20.02, the
                // perimeter is ≈125.8 px and a segment is ≈7.86 px, so each dash is ≈4.87 px on
                // and ≈2.99 px off.
                val dash = perimeter / 16f
                drawCircle(
                    color = color,
                    radius = r,
                    style = Stroke(
                        width = stroke,
                        pathEffect = PathEffect.dashPathEffect(
                            floatArrayOf(dash * 0.62f, dash * 0.38f),
                        ),
                    ),
                )
            }
        }
        // The text scales with the icon: 22.dp gives an 11sp font with a 13.2sp line height.
        Text(
            text = "1",
            color = numCol,
            fontSize = (size.value * 0.5f).sp,
            fontWeight = FontWeight.Bold,
            lineHeight = (size.value * 0.6f).sp,
        )
    }
}

/**
 * A stateless circular switch: toggleable with Role.Switch reports the on/off state to
 * accessibility and passes the new value to onChange. The caller must store it and pass it back as
 * on, or the switch will not change.
 */
@Composable
fun ViewOnceToggle(
    on: Boolean,
    onChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 44.dp,
    offTint: Color = Brand.soft,
    offBorder: Color = Brand.line,
) {
    val shape = CircleShape
    val onbg = Brand.accent
    Box(
        modifier = modifier
            .size(size)
            .clip(shape)
            .background(if (on) onbg else Color.Transparent)
            .border(1.dp, if (on) onbg else offBorder, shape)
            .toggleable(value = on, role = Role.Switch, onValueChange = onChange)
            .semantics {
                // The spoken name is set here because the inner ViewOnceIcon clears its own
                // semantics.
                contentDescription = "View once"
                stateDescription = if (on) {
                    "On: they can open it one time"
                } else {
                    "Off"
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // When on, the toggle draws its own solid ring in onAccent on the accent background. When
        // off, it reuses the dashed ViewOnceIcon. Both are sized at 56% of the button.
        if (on) {
            Box(
                modifier = Modifier
                    .size(size * 0.56f)
                    .border(1.6.dp, Brand.onAccent, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // At the default 44.dp, the "1" is 13.2sp with a 15.84sp line height.
                Text(
                    text = "1",
                    color = Brand.onAccent,
                    fontSize = (size.value * 0.3f).sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = (size.value * 0.36f).sp,
                )
            }
        } else {
            ViewOnceIcon(filled = false, size = size * 0.56f, color = offTint)
        }
    }
}

/**
 * Returns true for 2600 ms after on changes to true, and false at once when it changes to false.
 * If on is already true at first composition, no hint appears.
 */
@Composable
fun rememberViewOnceHint(on: Boolean): Boolean {
    var shown by remember { mutableStateOf(false) }
    var isInitial by remember { mutableStateOf(true) }
    // A new key cancels the running effect, so turning the switch off during the delay stops the
    // pending reset and the new run sets shown to false. isInitial lives in remember, so it resets
    // if this call leaves and re-enters composition.
    LaunchedEffect(on) {
        // The first run only records the starting value; the hint shows after a change.
        if (isInitial) {
            isInitial = false
            return@LaunchedEffect
        }
        shown = on
        if (on) {
            delay(2600)
            shown = false
        }
    }
    return shown
}

/**
 * Shows a pill-shaped hint that fades in while sliding up by a third of its height, and reverses
 * on exit. visible normally comes from rememberViewOnceHint.
 */
@Composable
fun ViewOnceHint(
    visible: Boolean,
    modifier: Modifier = Modifier,
    text: String = "View once: they can open it one time",
) {
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = fadeIn() + slideInVertically(initialOffsetY = { it / 3 }),
        exit = fadeOut() + slideOutVertically(targetOffsetY = { it / 3 }),
    ) {
        Row(
            modifier = Modifier
                .clip(CircleShape)
                .background(Brand.card.copy(alpha = 0.97f))
                .border(1.dp, Brand.accent.copy(alpha = 0.55f), CircleShape)
                .padding(start = 8.dp, top = 6.dp, end = 14.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Unlike the bubble, this passes numberColor so the "1" uses onAccent against the
            // accent disk.
            ViewOnceIcon(
                filled = true,
                size = 18.dp,
                color = Brand.accent,
                numberColor = Brand.onAccent,
            )
            Text(
                text = text,
                color = Brand.text,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 16.sp,
            )
        }
    }
}

/**
 * Maps a message to a view-once state. The order sets precedence: expiry beats a viewed time, and
 * both beat direction. So an outgoing message with viewedAt set shows Opened, and an incoming
 * message that is unviewed and unexpired shows Sealed.
 */
@Composable
fun ViewOnceBubble(m: Message, onOpen: () -> Unit) {
    val state = when {
        m.viewOnceExpired -> ViewOnceState.Expired
        m.viewedAt != null -> ViewOnceState.Opened
        m.outgoing -> ViewOnceState.Waiting
        else -> ViewOnceState.Sealed
    }
    val kind = viewOnceKindOf(m)
    // This text is only shown in the Waiting state. For other states the layout ignores it, even
    // for a failed message.
    val sending = when (m.status) {
        MessageStatus.SENDING -> "Sending…"
        MessageStatus.FAILED -> "Not sent"
        else -> null
    }

    // onOpen is passed only for Sealed, so opened, expired and outgoing bubbles are never
    // clickable.
    ViewOnceBubbleLayout(
        kind = kind,
        state = state,
        onOpen = if (state == ViewOnceState.Sealed) onOpen else null,
        sending = sending,
    )
}

/**
 * Draws a bubble from an explicit kind and state. The click handler is applied only when onOpen is
 * non-null, so callers decide whether it is interactive.
 */
@Composable
fun ViewOnceBubbleLayout(
    kind: ViewOnceKind,
    state: ViewOnceState,
    onOpen: (() -> Unit)?,
    sending: String? = null,
) {
    val sealed = state == ViewOnceState.Sealed
    // Opened and Expired both count as done. That passes 0.6f to qAlpha and selects the dimmer
    // tints below.
    val done = state == ViewOnceState.Opened || state == ViewOnceState.Expired
    val accent = Brand.accent

    val status = when (state) {
        ViewOnceState.Sealed -> if (kind == ViewOnceKind.Voice) "Tap to play" else "Tap to view"
        // An outgoing bubble shows the sending text while one is given, for example "Not sent",
        // and falls back to "Not opened yet".
        ViewOnceState.Waiting -> sending ?: "Not opened yet"
        ViewOnceState.Opened -> "Opened"
        ViewOnceState.Expired -> "Expired"
    }

    val kindIcon = when (kind) {
        ViewOnceKind.Photo -> QIcons.image
        ViewOnceKind.Video -> QIcons.video
        ViewOnceKind.Voice -> QIcons.mic
        ViewOnceKind.Media -> QIcons.file
    }

    val shape = RoundedCornerShape(12.dp)
    // Only a sealed bubble gets the accent fill and border, marking it as the one that can be
    // opened.
    val bg = if (sealed) accent.copy(alpha = 0.14f) else Brand.highlight.copy(alpha = 0.05f)
    val border = if (sealed) accent.copy(alpha = 0.5f) else Brand.line

    Row(
        modifier = Modifier
            .widthIn(min = 176.dp, max = 240.dp)
            .heightIn(min = 52.dp)
            .clip(shape)
            .background(bg)
            .border(1.dp, border, shape)
            .then(
                if (onOpen != null)
                    Modifier.clickable(
                        role = Role.Button,
                        onClickLabel = if (kind == ViewOnceKind.Voice) "Play" else "View",
                        onClick = onOpen,
                    )
                else Modifier
            )
            .semantics(mergeDescendants = true) {
                // mergeDescendants folds the child texts into one node described by the lowercased
                // kind label plus the status, for example "…, Tap to play" for a sealed voice
                // note.
                contentDescription = "View-once ${kind.label.lowercase()}, $status"
            }
            .padding(start = 8.dp, top = 7.dp, end = 14.dp, bottom = 7.dp)
            .qAlpha(if (done) 0.6f else 1f),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Box(
            modifier = Modifier
                .size(38.dp)
                .clip(CircleShape)
                .background(if (sealed) accent.copy(alpha = 0.18f) else Color.Transparent),
            contentAlignment = Alignment.Center,
        ) {
            // The icon is accent while sealed, soft while waiting, and dim once opened or expired.
            val iconColor = when (state) {
                ViewOnceState.Sealed -> accent
                ViewOnceState.Waiting -> Brand.soft
                else -> Brand.dim
            }
            // Only Opened gets a filled disk. Expired keeps the dashed ring, tinted dim.
            ViewOnceIcon(
                filled = state == ViewOnceState.Opened,
                size = 26.dp,
                color = iconColor,
            )
        }

        // A weight without fill lets the column shrink so the kind label ellipsizes within the
        // 240.dp maximum instead of pushing the row wider.
        Column(modifier = Modifier.weight(1f, fill = false)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                QIcon(
                    kindIcon,
                    tint = if (done) Brand.dim else Brand.soft,
                    size = 14.dp,
                )
                Text(
                    text = kind.label,
                    color = Brand.text,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 19.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The status text is capped at one line and uses the default overflow.
            Text(
                text = status,
                color = if (sealed) Brand.soft else Brand.dim,
                fontSize = 12.sp,
                fontWeight = if (sealed) FontWeight.Medium else FontWeight.Normal,
                lineHeight = 16.sp,
                maxLines = 1,
            )
        }
    }
}

/**
 * Preview of the sample gallery in the quantum palette.
 */
@Preview
@Composable
private fun ViewOnceBubblesDarkPreview() {
    QChatTheme(QAppearance(QPalettes.quantum)) {
        ViewOnceBubblesSample()
    }
}

/**
 * Same gallery in the glacier palette, for comparing contrast.
 */
@Preview
@Composable
private fun ViewOnceBubblesGlacierPreview() {
    QChatTheme(QAppearance(QPalettes.glacier)) {
        ViewOnceBubblesSample()
    }
}

/**
 * A gallery of every state. The first four bubbles pass false to ChatBubble and the next four pass
 * true, with bubble statuses that match each state.
 */
@Composable
private fun ViewOnceBubblesSample() {
    Column(
        modifier = Modifier
            .width(340.dp)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        ChatBubble(false, "12:01") {
            ViewOnceBubbleLayout(ViewOnceKind.Photo, ViewOnceState.Sealed, onOpen = {})
        }
        ChatBubble(false, "12:02") {
            ViewOnceBubbleLayout(ViewOnceKind.Video, ViewOnceState.Sealed, onOpen = {})
        }
        ChatBubble(false, "12:03") {
            ViewOnceBubbleLayout(ViewOnceKind.Voice, ViewOnceState.Sealed, onOpen = {})
        }
        ChatBubble(false, "12:04") {
            ViewOnceBubbleLayout(ViewOnceKind.Photo, ViewOnceState.Expired, onOpen = null)
        }

        ChatBubble(true, "12:05", status = BubbleStatus.Sending) {
            ViewOnceBubbleLayout(ViewOnceKind.Photo, ViewOnceState.Waiting, onOpen = null, sending = "Sending…")
        }
        ChatBubble(true, "12:06", status = BubbleStatus.Delivered) {
            ViewOnceBubbleLayout(ViewOnceKind.Video, ViewOnceState.Waiting, onOpen = null)
        }
        ChatBubble(true, "12:07", status = BubbleStatus.Read) {
            ViewOnceBubbleLayout(ViewOnceKind.Photo, ViewOnceState.Opened, onOpen = null)
        }
        ChatBubble(true, "12:08", status = BubbleStatus.Delivered) {
            ViewOnceBubbleLayout(ViewOnceKind.Voice, ViewOnceState.Expired, onOpen = null)
        }

        // Shows the toggle off and on, next to the hint forced visible.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            ViewOnceToggle(on = false, onChange = {})
            ViewOnceToggle(on = true, onChange = {})
            ViewOnceHint(visible = true)
        }
    }
}
