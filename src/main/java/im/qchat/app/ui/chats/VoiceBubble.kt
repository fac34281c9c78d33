/*
 * Renders voice-message attachments inside chat bubbles. VoiceNote reads the shared player from
 * LocalVoicePlayer together with the attachment's state, and from them derives progress, remaining
 * time and which action the button performs. It then hands plain values and callbacks to the
 * stateless VoiceNoteLayout, which draws the button, a seekable waveform through
 * VoiceWaveformBars, a time label, an unplayed dot and a speed chip. Bar heights come from
 * voiceBars, which reduces raw 0..255 levels to 40 peaks, and then from displayBars, which floors
 * them or substitutes a seeded pattern when the note is silent.
 */
package im.qchat.app.ui.chats

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.data.Core
import im.qchat.app.ui.core
import im.qchat.app.ui.components.BubbleStatus
import im.qchat.app.ui.components.ChatBubble
import im.qchat.app.ui.components.QIcon
import im.qchat.app.ui.components.QIcons
import im.qchat.app.ui.components.Spinner
import im.qchat.app.ui.theme.Brand
import im.qchat.app.ui.theme.QAppearance
import im.qchat.app.ui.theme.QChatTheme
import im.qchat.app.ui.theme.QPalettes
import im.qchat.core.Attachment
import im.qchat.core.AttachmentState
import im.qchat.core.formatVoiceDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.sin

/**
 * Fire-and-forget fetch for incoming notes only. runCatching discards any exception, so a failed
 * download reports nothing back to this bubble.
 */
private fun download(outgoing: Boolean, scope: CoroutineScope, core: Core, attachment: Attachment) {
    if (outgoing) return
    scope.launch { runCatching { core.client.downloadAttachment(attachment.id) } }
}

@Composable
fun VoiceNote(a: Attachment, outgoing: Boolean, modifier: Modifier = Modifier) {
    // The player may be null, in which case no note counts as current and a tap can only start a
    // download.
    val player = LocalVoicePlayer.current
    val core = core()
    val scope = rememberCoroutineScope()
    val isCurrent = player != null && player.current == a.id
    val playing = isCurrent && player?.playing == true
    // Prefers the player's duration once it reports a positive value, and otherwise falls back to
    // the attachment's stored length; for example, a player still reporting 0 ms makes this use
    // a.durationMs.
    val total = if (isCurrent && (player?.durationMs ?: 0L) > 0) (player?.durationMs ?: 0L) else a.durationMs.toLong()
    // Fraction played, clamped to 0..1; for example, position 3000 ms of 12000 ms gives 0.25, and
    // non-current notes always show 0.
    val progress = if (isCurrent && total > 0) {
        ((player?.positionMs ?: 0L).toFloat() / total).coerceIn(0f, 1f)
    } else 0f
    // Playable only with a local file whose state is LOCAL or UPLOADING; outgoing notes need just
    // the local file, whatever their state.
    val ready = a.localPath != null &&
        (a.state == AttachmentState.LOCAL || a.state == AttachmentState.UPLOADING || outgoing)
    // Keyed on id and waveform length only, so new levels of the same length reuse the cached
    // bars; a.id also seeds the fallback pattern, so a silent note always looks the same.
    val bars = remember(a.id, a.waveform.size) { voiceBars(a.waveform).displayBars(a.id) }

    VoiceNoteLayout(
        bars = bars,
        progress = progress,
        playing = playing,
        modifier = modifier,
        busy = !ready && a.state == AttachmentState.DOWNLOADING,
        needsDownload = !ready && !outgoing &&
            (a.state == AttachmentState.REMOTE || a.state == AttachmentState.FAILED),
        expired = a.state == AttachmentState.EXPIRED,
        time = if (isCurrent && total > 0) voiceClock(total - (player?.positionMs ?: 0L))
            else if (a.durationMs > 0u) formatVoiceDuration(a.durationMs) else "0:00",
        unplayed = !outgoing && a.playedAt == null,
        speed = if (isCurrent) player?.speed else null,
        onPlay = {
            when {
                // Taps toggle playback when the note is ready and a player exists, download a
                // remote or failed incoming note, and do nothing in any other case, such as while
                // downloading.
                ready && player != null -> player.toggle(a, outgoing)
                // Repeats the needsDownload test so that a tap on the download icon always matches
                // the action it shows.
                !outgoing && (a.state == AttachmentState.REMOTE || a.state == AttachmentState.FAILED) ->
                    download(outgoing, scope, core, a)
            }
        },
        onSeek = { if (ready) player?.seek(a, outgoing, it) },
        onSpeed = { player?.cycleSpeed() },
    )
}

@Composable
fun VoiceNoteLayout(
    bars: FloatArray,
    progress: Float,
    playing: Boolean,
    time: String,
    modifier: Modifier = Modifier,
    busy: Boolean = false,
    needsDownload: Boolean = false,
    expired: Boolean = false,
    unplayed: Boolean = false,
    speed: Float? = null,
    onPlay: () -> Unit = {},
    onSeek: ((Float) -> Unit)? = null,
    onSpeed: () -> Unit = {},
) {
    // The row stays between 200 and 260 dp wide, and fillMaxWidth takes the bubble's width inside
    // those bounds.
    Row(
        modifier
            .widthIn(min = 200.dp, max = 260.dp)
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 48 dp clickable circle wraps the 42 dp visible one, so the touch target is larger than
        // the drawn button; taps are disabled while expired or busy.
        Box(
            Modifier
                .size(48.dp)
                .clip(CircleShape)
                .clickable(enabled = !expired && !busy, role = Role.Button, onClick = onPlay)
                .semantics {
                    // The order matches the icon choice below, so needsDownload wins over playing
                    // for screen readers.
                    contentDescription = when {
                        needsDownload -> "Download voice message"
                        playing -> "Pause voice message"
                        else -> "Play voice message"
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            Box(
                Modifier
                    .size(42.dp)
                    .clip(CircleShape)
                    .background(if (expired) Brand.highlight.copy(alpha = 0.08f) else Brand.accent),
                contentAlignment = Alignment.Center,
            ) {
                // Icon priority is busy, then download, then pause, then play; an expired note
                // falls through to a dimmed play icon on a faint background.
                when {
                    busy -> Spinner(16.dp, color = Brand.onAccent)
                    needsDownload -> QIcon(QIcons.download, size = 18.dp, tint = Brand.onAccent)
                    playing -> QIcon(VoiceIcons.pause, size = 16.dp, tint = Brand.onAccent)
                    else -> QIcon(
                        VoiceIcons.play,
                        size = 18.dp,
                        tint = if (expired) Brand.dim else Brand.onAccent,
                        strokeWidth = 2f,
                    )
                }
            }
        }
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Passing null when expired removes the tap and drag handlers and the Seek description
            // entirely.
            VoiceWaveformBars(
                bars = bars,
                progress = progress,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(30.dp),
                onSeek = if (expired) null else onSeek,
                dim = expired,
            )
            Row(
                Modifier.height(20.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // While playing this shows the remaining time supplied by the caller, and
                // "Expired" replaces it for expired notes.
                Text(
                    if (expired) "Expired" else time,
                    color = if (playing) Brand.soft else Brand.dim,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 14.sp,
                )
                // The unread dot hides on expired notes even if they were never played.
                if (unplayed && !expired) {
                    Box(
                        Modifier
                            .size(7.dp)
                            .background(Brand.accent, CircleShape)
                            .semantics { contentDescription = "Not played yet" },
                    )
                }
                // An empty weighted box pushes the speed chip to the row's far end.
                Box(Modifier.weight(1f))
                // VoiceNote passes a speed only for the current note, so the chip appears only on
                // the note being played.
                if (speed != null) SpeedChip(speed, onSpeed)
            }
        }
    }
}

@Composable
fun VoiceWaveformBars(
    bars: FloatArray,
    progress: Float,
    modifier: Modifier = Modifier,
    onSeek: ((Float) -> Unit)? = null,
    dim: Boolean = false,
) {
    val played = Brand.accent
    val rest = Brand.text.copy(alpha = if (dim) 0.15f else 0.32f)
    // Holds the finger's fraction during a drag, so the bars follow the drag without seeking; a
    // seek happens once on release.
    var dragging by remember { mutableStateOf<Float?>(null) }
    val shown = dragging ?: progress

    Canvas(
        modifier
            .then(if (onSeek == null) Modifier else Modifier
                .pointerInput(onSeek) {
                    // A tap seeks at once to its x position as a fraction of the canvas width.
                    detectTapGestures { onSeek((it.x / size.width).coerceIn(0f, 1f)) }
                }
                .pointerInput(onSeek) {
                    // A drag start records the fraction, each move updates it and consumes the
                    // event, the end commits the last value through onSeek, and a cancel discards
                    // it without seeking.
                    detectHorizontalDragGestures(
                        onDragStart = { dragging = (it.x / size.width).coerceIn(0f, 1f) },
                        onDragEnd = {
                            dragging?.let(onSeek)
                            dragging = null
                        },
                        onDragCancel = { dragging = null },
                        onHorizontalDrag = { change, _ ->
                            change.consume()
                            dragging = (change.position.x / size.width).coerceIn(0f, 1f)
                        },
                    )
                }
                .semantics { contentDescription = "Seek" })
    ) {
        // At least 1 keeps the step division finite when bars is empty; the loop then draws
        // nothing.
        val count = bars.size.coerceAtLeast(1)
        val step = size.width / count
        // Bar width is 58% of the slot, clamped to 2–3.5 dp and never wider than the slot; for
        // example, a 200 px width with 40 bars gives a 5 px step and a 2.9 px bar at density 1.
        val barWidth = (step * 0.58f).coerceIn(2.dp.toPx(), 3.5.dp.toPx()).coerceAtMost(step)
        // The minimum height is 22% of the canvas but at least twice the bar width, so the rounded
        // ends still form a pill.
        val minHeight = (size.height * 0.22f).coerceAtLeast(barWidth * 2f)
        bars.forEachIndexed { index, value ->
            val barHeight = (value * size.height).coerceIn(minHeight, size.height)
            val x = index * step + (step - barWidth) / 2f
            // A bar's centre fraction decides its colour; for example, bar 0 of 40 sits at 0.0125,
            // so it turns accent as soon as progress passes that value.
            val pos = (index + 0.5f) / count
            drawRoundRect(
                color = if (pos <= shown) played else rest,
                topLeft = Offset(x, (size.height - barHeight) / 2f),
                size = Size(barWidth, barHeight),
                cornerRadius = CornerRadius(barWidth / 2f),
            )
        }
    }
}

@Composable
private fun SpeedChip(speed: Float, onClick: () -> Unit) {
    // Exact float matches; any speed other than 1.5 or 2 is labelled 1×.
    val label = when (speed) {
        1.5f -> "1.5\u00d7"
        2f -> "2\u00d7"
        else -> "1\u00d7"
    }
    Text(
        label,
        Modifier
            .clip(CircleShape)
            .background(Brand.highlight.copy(alpha = 0.10f))
            .border(1.dp, Brand.line, CircleShape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 1.dp)
            .semantics { contentDescription = "Playback speed $label" },
        color = Brand.soft,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 15.sp,
    )
}

@Composable
internal fun VoiceNoteSample() {
    // The sine gives levels from 20 to 240, and toByte wraps those above 127 negative; voiceBars
    // masks them back to 0..255.
    val wave = ByteArray(100) { i -> (((sin(i / 4.0) * 0.5 + 0.5) * 220) + 20).toInt().toByte() }
    // An all-zero waveform falls below the silence threshold, so this shows the seeded fallback
    // pattern.
    val silent = voiceBars(ByteArray(100)).displayBars(3)
    Column(
        Modifier.width(340.dp).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        ChatBubble(own = true, time = "09:41", status = BubbleStatus.Read) {
            VoiceNoteLayout(
                bars = voiceBars(wave).displayBars(1),
                progress = 0.35f,
                playing = true,
                time = "0:08",
                speed = 1.5f,
            )
        }
        ChatBubble(own = false, time = "09:42") {
            VoiceNoteLayout(
                bars = voiceBars(wave).displayBars(2),
                progress = 0f,
                playing = false,
                time = "0:12",
                unplayed = true,
            )
        }
        ChatBubble(own = false, time = "09:43") {
            VoiceNoteLayout(
                bars = silent,
                progress = 0f,
                playing = false,
                time = "0:03",
            )
        }
        ChatBubble(own = false, time = "09:44") {
            VoiceNoteLayout(
                bars = voiceBars(ByteArray(100)).displayBars(4),
                progress = 0f,
                playing = false,
                time = "0:08",
                needsDownload = true,
                unplayed = true,
            )
        }
        ChatBubble(own = false, time = "09:45") {
            VoiceNoteLayout(
                bars = voiceBars(ByteArray(100)).displayBars(5),
                progress = 0f,
                playing = false,
                time = "0:12",
                expired = true,
            )
        }
    }
}

/**
 * Renders the same sample set under one palette so that colours can be compared.
 */
@Preview
@Composable
private fun VoiceNoteDarkPreview() {
    QChatTheme(QAppearance(QPalettes.quantum)) { VoiceNoteSample() }
}

/**
 * The same sample under a second palette.
 */
@Preview
@Composable
private fun VoiceNoteGlacierPreview() {
    QChatTheme(QAppearance(QPalettes.glacier)) { VoiceNoteSample() }
}

/** Bars shown for a voice note. */
private const val VOICE_BARS = 40

/** The note's waveform (0..255 levels) as [VOICE_BARS] heights, 0..1. */
fun voiceBars(waveform: ByteArray): FloatArray {
    // With no levels, every bar is 0, which displayBars then treats as silent.
    if (waveform.isEmpty()) return FloatArray(VOICE_BARS)
    return FloatArray(VOICE_BARS) { i ->
        val from = i * waveform.size / VOICE_BARS
        // Each bucket holds at least one sample, so with fewer than 40 samples several bars repeat
        // one value; with 10 samples, bars 0 to 3 all read sample 0.
        val to = ((i + 1) * waveform.size / VOICE_BARS).coerceAtLeast(from + 1).coerceAtMost(waveform.size)
        var peak = 0
        // Masking with 0xFF reads the signed byte as an unsigned level, so a byte of -16 counts as
        // 240.
        for (k in from until to) peak = maxOf(peak, waveform[k].toInt() and 0xFF)
        peak / 255f
    }
}

/**
 * Heights as drawn: a floor so quiet parts still show, and for a silent (or missing) waveform a
 * fixed pattern picked by [seed], so each note keeps the same look.
 */
fun FloatArray.displayBars(seed: Long): FloatArray {
    // If every bar is at or below 0.02 (about 5 of 255), the note counts as silent;
    // java.util.Random with a fixed seed yields the same heights, 0.2 to 0.7, on every call.
    if (none { it > 0.02f }) {
        val rnd = java.util.Random(seed)
        return FloatArray(size) { 0.2f + rnd.nextFloat() * 0.5f }
    }
    // A floor of 0.12 keeps quiet parts visible, and the cap of 1 guards against heights above
    // full.
    return FloatArray(size) { this[it].coerceIn(0.12f, 1f) }
}

/** "m:ss" for a duration in milliseconds (negative counts as 0). */
fun voiceClock(ms: Long): String {
    // Seconds are truncated, not rounded, and minutes never roll over into hours; for example,
    // 8500 ms gives "0:08" and 75000 ms gives "1:15". Locale.US keeps the digits ASCII.
    val s = ms.coerceAtLeast(0L) / 1000
    return "%d:%02d".format(java.util.Locale.US, s / 60, s % 60)
}
