package im.qchat.app.ui.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import im.qchat.app.call.CallPhase
import im.qchat.app.call.CallUi
import im.qchat.app.ui.components.Spinner
import im.qchat.app.ui.components.FullScreenDialogWindow
import im.qchat.app.ui.components.QIcon
import im.qchat.app.ui.components.QIcons
import im.qchat.app.ui.components.ZoomableImage
import im.qchat.app.ui.components.qGlow
import im.qchat.app.ui.core
import im.qchat.app.ui.theme.Brand
import im.qchat.app.ui.theme.QAppearance
import im.qchat.app.ui.theme.QChatTheme
import im.qchat.app.ui.theme.QPalettes
import im.qchat.core.Message
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Views a view-once message: the core opens it when the viewer is shown and closes it when the
 * viewer goes away. Screen capture is blocked while open.
 */
@Composable
fun ViewOnceViewer(m: Message, peerName: String, onClose: () -> Unit) {
    val core = core()
    val a = m.attachments.firstOrNull()
    var path by remember(m.id) { mutableStateOf<String?>(null) }
    var failed by remember(m.id) { mutableStateOf<String?>(null) }

    // Keyed on the message id, so switching to another message disposes this effect (closing the
    // old one) before the new one is opened.
    DisposableEffect(m.id) {
        // Tells the core the message has been viewed; failures are ignored.
        fun close() = CoroutineScope(Dispatchers.Default).launch {
            runCatching { core.client.closeViewOnce(m.id) }
        }

        // Matched by the release in onDispose, which runs on every way out of the viewer,
        // including a failed open.
        SecureScreen.acquire()
        // Both flags are only touched on the main thread (the launch below and onDispose), so they
        // need no synchronisation.
        var closed = false
        var opened = false
        // This launch is dispatched, not run inline, so onDispose can run before its body does.
        // That is the case the closed check covers. The scope is not cancelled on dispose.
        CoroutineScope(Dispatchers.Main).launch {
            // Skip the open if the viewer was already disposed.
            if (closed) return@launch
            // Set before the suspending open, so onDispose closes whenever an open was attempted,
            // even if it failed or has not returned yet.
            opened = true
            try {
                // The open runs on IO; the result is assigned back on Main, where Compose state is
                // written.
                path = withContext(Dispatchers.IO) { core.client.openViewOnce(m.id) }
            } catch (e: Throwable) {
                // A throwable with no message yields text ending in "null".
                failed = "Couldn't open this message: ${e.message}"
            }
        }
        onDispose {
            SecureScreen.release()
            closed = true
            // A viewer disposed before the open ever started sends no close.
            if (opened) close()
        }
    }

    // A message with no attachment counts as not voice.
    val isVoice = a?.voice == true
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false, // edge-to-edge: lets the view-once scrim cover the status/nav bars
            securePolicy = SecureFlagPolicy.SecureOn
        )
    ) {
        FullScreenDialogWindow()

        // The a != null test repeats what isVoice implies, but the compiler needs it to smart-cast
        // a for the sheet's arguments.
        if (isVoice && a != null) {
            // A view-once voice note plays in a bottom sheet; the sheet closes when playback
            // finishes, which runs the cleanup above.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.6f))
                    // Backdrop tap dismisses.
                    .clickable(interactionSource = null, indication = null, onClick = onClose),
                contentAlignment = Alignment.BottomCenter
            ) {
                ViewOnceVoiceSheet(
                    messageId = m.id,
                    path = path,
                    error = failed,
                    durationMs = a.durationMs.toLong(),
                    waveform = a.waveform,
                    peerName = if (m.outgoing) "You" else peerName,
                    onClose = onClose
                )
            }
            // Voice notes never reach the full-screen black viewer below.
            return@Dialog
        }

        Box(Modifier.fillMaxSize().background(Color.Black)) {
            when {
                // An error wins over any path. The delegated state properties cannot be
                // smart-cast, hence the !!.
                failed != null -> ViewOnceMessage(failed!!, Modifier.align(Alignment.Center))
                // Only a "video/" content type plays as video. Any other type with a decrypted
                // path is treated as a photo.
                path != null && a != null && a.contentType.startsWith("video/") -> {
                    val player = rememberVideoPlayer(path!!, onEnded = onClose)
                    VideoSurface(player, Modifier.fillMaxSize())
                }
                // If the file is not a decodable image, ViewOncePhoto draws nothing and only the
                // black background and top bar show.
                path != null && a != null -> ViewOncePhoto(path!!)
                else -> Row(
                    Modifier.align(Alignment.Center),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) { Spinner(14.dp); Text("Decrypting…", color = Color.White, fontSize = 12.sp) }
            }
            // Placed after the content so the Box draws it on top of the photo or video.
            ViewerTopBar(
                title = if (m.outgoing) "You" else peerName,
                subtitle = "View once · ${clockTime(m.sentAt.toLong())}",
                onClose = onClose,
                badge = { ViewOnceIcon(false, size = 18.dp, color = Color.White) }
            )
        }
    }
}

@Composable
private fun ViewOncePhoto(path: String) {
    // Keyed on path, so a new file is decoded afresh. Decoding stays off the main thread.
    val img by produceState<ImageBitmap?>(null, path) {
        value = withContext(Dispatchers.IO) { decodeViewOncePhoto(path) }
    }
    // Until decoding finishes, and when it fails, this draws nothing at all, not even a spinner.
    img?.let { ZoomableImage(it, "View-once photo") }
}

@Composable
private fun ViewOnceMessage(text: String, modifier: Modifier = Modifier) {
    Text(
        text, modifier = modifier.clip(CircleShape).background(Color.Black.copy(alpha = 0.6f))
            .padding(horizontal = 16.dp, vertical = 10.dp),
        color = Brand.danger, fontSize = 12.sp
    )
}

/**
 * The sheet content for a view-once voice note. It stays visible while the decrypted file plays
 * (so there's feedback + a manual stop), and when playback finishes it closes, handing back to
 * [ViewOnceViewer]'s cleanup.
 */
@Composable
private fun ViewOnceVoiceSheet(
    messageId: Long,
    path: String?,
    error: String?,
    durationMs: Long,
    waveform: ByteArray,
    peerName: String,
    onClose: () -> Unit
) {
    val context = LocalContext.current
    // Composition-scoped scope for the player: the sheet is its only owner.
    val scope = rememberCoroutineScope()
    // A private player for this one clip, released when the sheet leaves composition.
    val player = remember { VoicePlayer(context, null, scope) }
    DisposableEffect(player) {
        // Listen-once: no auto-advance into another clip.
        player.autoNext = false
        // Finished ⇒ close, which runs the viewer's cleanup.
        player.onFinished = { onClose() }
        onDispose { player.release() }
    }
    // Start playback the moment the decrypted file is ready.
    androidx.compose.runtime.LaunchedEffect(path) {
        // A null path is a no-op. The effect restarts and plays once the decrypt fills the path
        // in.
        if (path != null) player.play(messageId, path, durationMs)
    }
    val core = core()
    // Stop the instant an incoming call starts, so no voice lingers during one.
    androidx.compose.runtime.LaunchedEffect(player) {
        // Collects for as long as the sheet is composed, so a call arriving mid-clip stops it at
        // any point.
        core.calls.state.collect { call -> if (call?.phase == CallPhase.Incoming) player.stop() }
    }

    // Drive the progress tick while playing, then finalize once more on the pause/EOF edge so a
    // read that beat the flag can't leave a stale position.
    androidx.compose.runtime.LaunchedEffect(player.playing) {
        // One tick every 50 ms is about 20 progress updates per second. The loop ends on its own
        // once playing turns false.
        while (player.playing) { player.tick(); delay(50) }
        player.tick()
    }

    // Recomputed when the message id or the waveform array changes.
    val display = remember(messageId, waveform) {
        voiceBars(waveform).displayBars(messageId)
    }
    // The player's own duration is used once it reports one above 0. Before that the attachment's
    // duration is used, e.g. 0 from the player and 12000 from the message gives 12000.
    val totalMs = player.durationMs.takeIf { it > 0 } ?: durationMs
    // E.g. 3000 ms played of 12000 gives 0.25. A total of 0 gives 0 instead of dividing by zero,
    // and overshoot is clamped to 1.
    val progress = if (totalMs > 0) (player.positionMs.toFloat() / totalMs).coerceIn(0f, 1f) else 0f
    // Loading lasts only while neither a path nor an error has arrived, so a failed decrypt stops
    // the spinner.
    val loading = path == null && error == null
    // E.g. 12000 − 3000 passes 9000 ms to voiceClock.
    val remaining = voiceClock(totalMs - player.positionMs)

    ViewOnceVoiceSheetLayout(
        peerName = peerName,
        bars = display,
        progress = progress,
        playing = player.playing,
        loading = loading,
        error = error,
        remaining = remaining,
        onPlay = { if (player.playing) player.pause() else player.resume() },
        onSeek = { f -> if (path != null) player.seekFraction(f) },
        onClose = onClose
    )
}

/**
 * Stateless layout for the view-once voice sheet, split from the player plumbing so it can be
 * previewed.
 *
 * [playing]/[remaining] show playback; [loading]/[error] show the initial decrypt. [onSeek] takes
 * a 0..1 fraction.
 */
@Composable
fun ViewOnceVoiceSheetLayout(
    peerName: String,
    bars: FloatArray,
    progress: Float,
    playing: Boolean,
    loading: Boolean,
    error: String?,
    remaining: String,
    onPlay: () -> Unit,
    onSeek: (Float) -> Unit,
    onClose: () -> Unit
) {
    // Top-rounded card with a soft glow.
    val sheet = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)
    Column(
        Modifier
            .fillMaxWidth()
            .qGlow(sheet, color = Brand.glowSoft, blur = 30.dp)
            .clip(sheet)
            .background(Brand.card)
            .border(1.dp, Brand.line, sheet)
            // Clicks inside the sheet must not fall through to the closing backdrop.
            .clickable(interactionSource = null, indication = null, onClick = {})
            .navigationBarsPadding()
            .padding(start = 20.dp, top = 10.dp, end = 20.dp, bottom = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Grab handle.
        Box(
            Modifier
                .size(width = 36.dp, height = 4.dp)
                .clip(CircleShape)
                .background(Brand.dim.copy(alpha = 0.4f))
        )
        // Header: view-once icon + "Voice message / <peer>" + the "Plays once" pill + explicit close.
        Row(
            Modifier.fillMaxWidth().padding(top = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            ViewOnceIcon(false, size = 26.dp, color = Brand.accent)
            Column(Modifier.weight(1f)) {
                Text(
                    "Voice message",
                    color = Brand.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    lineHeight = 20.sp
                )
                Text(peerName, color = Brand.dim, fontSize = 12.sp, lineHeight = 16.sp, maxLines = 1)
            }
            // "Plays once" — an accent chip with an accent border.
            Text(
                "Plays once",
                color = Brand.soft,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 15.sp,
                modifier = Modifier
                    .clip(CircleShape)
                    .background(Brand.accent.copy(alpha = 0.14f))
                    .border(1.dp, Brand.accent.copy(alpha = 0.45f), CircleShape)
                    .padding(horizontal = 10.dp, vertical = 3.dp)
            )
            Box(
                Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .clickable(role = Role.Button, onClick = onClose)
                    .semantics { contentDescription = "Close" },
                contentAlignment = Alignment.Center
            ) { QIcon(QIcons.close, size = 12.dp, tint = Brand.dim) }
        }

        // Glowing accent play button + the scrubbable waveform.
        Row(
            Modifier.fillMaxWidth().padding(top = 22.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The play button glows while the note plays.
            Box(
                Modifier
                    .size(64.dp)
                    .qGlow(CircleShape, enabled = playing)
                    .clip(CircleShape)
                    .background(Brand.accent)
                    .clickable(enabled = !loading && error == null, role = Role.Button, onClick = onPlay)
                    .semantics {
                        contentDescription = if (playing) "Pause" else "Play"
                    },
                contentAlignment = Alignment.Center
            ) {
                // Loading is checked first, so the spinner shows even if playing is somehow
                // already true.
                when {
                    loading -> Spinner(22.dp, color = Brand.onAccent)
                    playing -> QIcon(VoiceIcons.pause, size = 24.dp, tint = Brand.onAccent)
                    else -> QIcon(VoiceIcons.play, size = 26.dp, tint = Brand.onAccent)
                }
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Seeking is disabled only while loading. After an error the handler is still
                // passed, but the sheet's onSeek ignores it while path is null.
                VoiceWaveformBars(
                    bars = bars,
                    progress = progress,
                    modifier = Modifier.fillMaxWidth().height(40.dp),
                    onSeek = if (loading) null else onSeek
                )
                // Time left, or the decrypt status while loading.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        if (loading) "Decrypting…" else remaining,
                        color = Brand.text,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 18.sp,
                        modifier = Modifier.weight(1f)
                    )
                    Text("left", color = Brand.dim, fontSize = 11.sp, lineHeight = 15.sp)
                }
            }
        }

        // Decryption failures are shown under the player.
        if (error != null) {
            Text(
                error,
                Modifier.padding(top = 12.dp),
                color = Brand.danger,
                fontSize = 12.sp,
                lineHeight = 16.sp
            )
        }

        Text(
            "It's gone once it has played or you close this. Screenshots and recording are blocked.",
            Modifier.fillMaxWidth().padding(top = 18.dp),
            color = Brand.dim, fontSize = 11.sp, lineHeight = 16.sp
        )
    }
}

/** The sheet mid-playback, for the previews. */
@Composable
internal fun ViewOnceVoiceSample() {
    // A sine-shaped waveform.
    val wave = ByteArray(100) { i -> ((sin(i / 3.0) * 0.5 + 0.5) * 200 + 30).toInt().toByte() }
    Box(Modifier.width(380.dp)) {
        // The fixed id 1 gives the preview the same bar layout on every render.
        val bars = voiceBars(wave).displayBars(1L)
        ViewOnceVoiceSheetLayout(
            peerName = "Alice",
            bars = bars,
            progress = 0.4f,
            playing = true,
            loading = false,
            error = null,
            remaining = "0:07",
            onPlay = {},
            onSeek = {},
            onClose = {}
        )
    }
}

@Preview(showBackground = true, name = "View-once voice — Quantum")
@Composable
private fun ViewOnceVoiceDarkPreview() = QChatTheme(QAppearance(QPalettes.quantum)) { ViewOnceVoiceSample() }

@Preview(showBackground = true, name = "View-once voice — Glacier")
@Composable
private fun ViewOnceVoiceGlacierPreview() = QChatTheme(QAppearance(QPalettes.glacier)) { ViewOnceVoiceSample() }
