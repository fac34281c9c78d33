/*
 * Handles chat videos from picking through viewing: it pulls a poster frame and duration out of a
 * freshly picked file, draws a poster bubble in the message list, and shows a fullscreen viewer
 * that first fetches the file, then plays it. prepareVideoForSending writes a scaled JPEG into the
 * given directory and returns its path with the duration. VideoBubble reads the attachment's
 * thumbnail bytes, dimensions and state. VideoViewer starts a download for incoming videos that
 * are remote or failed, and once a local file exists it hands the path to rememberVideoPlayer,
 * whose ExoPlayer is drawn by VideoSurface and released when it leaves composition. That player
 * also pauses while a call is connecting or connected, and ViewerTopBar supplies the header shared
 * by fullscreen viewers.
 */
package im.qchat.app.ui.chats

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import im.qchat.app.call.CallPhase
import im.qchat.app.call.CallUi
import im.qchat.app.ui.components.FullScreenDialogWindow
import im.qchat.app.ui.components.QIcon
import im.qchat.app.ui.components.QIcons
import im.qchat.app.ui.components.Spinner
import im.qchat.app.ui.components.decodeUpright
import im.qchat.app.ui.core
import im.qchat.app.ui.theme.Brand
import im.qchat.core.Attachment
import im.qchat.core.AttachmentState
import im.qchat.core.Message
import im.qchat.core.formatVoiceDuration
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.launch
import kotlin.io.use

/** True when the attachment's content type is a video. */
fun isVideo(attachment: Attachment): Boolean = attachment.contentType.startsWith("video/")

/** Longest edge, in pixels, of the video poster frame. */
private const val THUMB_PX = 640

/** Poster jpg + duration for a freshly-picked video. */
fun prepareVideoForSending(file: File, dir: File): VideoInfo {
    // The retriever holds native resources, so the finally block releases it on every path; the
    // release is wrapped in runCatching so a failure there cannot replace the result or the
    // fallback.
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(file.path)
        // A missing or non-numeric duration becomes 0, which later leaves the bubble without a
        // duration label.
        val durationMs =
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        // OPTION_CLOSEST_SYNC takes the keyframe nearest to the start.
        val frame = runCatching {
            // A frame that throws or comes back null just means no poster; the duration is still
            // returned.
            retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        }.getOrNull()
        var thumbPath: String? = null
        if (frame != null) {
            val scaled: Bitmap = run {
                // Scales so the longer edge is at most THUMB_PX while keeping the aspect ratio,
                // e.g. 1920x1080 gives ratio 640/1920 ≈ 0.333 and a 640x360 poster, and 1080x1920
                // gives 360x640.
                val longEdge = maxOf(frame.width, frame.height)
                // Frames already 640 px or smaller are compressed as they are, so scaled and frame
                // are then the same object.
                if (longEdge <= THUMB_PX) { frame } else {
                    val ratio = THUMB_PX.toFloat() / longEdge
                    Bitmap.createScaledBitmap(
                        frame,
                        (frame.width * ratio).toInt().coerceAtLeast(1),
                        (frame.height * ratio).toInt().coerceAtLeast(1),
                        true,
                    )
                }
            }
            // The nanoTime suffix gives each poster its own name inside dir.
            val out = File(dir, "thumb-${System.nanoTime()}.jpg")
            // compress returns false when it cannot encode, and then thumbPath stays null.
            val saved = FileOutputStream(out).use { scaled.compress(Bitmap.CompressFormat.JPEG, 80, it) }
            // Only a separately created scaled copy is recycled here, so the same bitmap is not
            // recycled twice when no scaling happened.
            if (scaled !== frame) scaled.recycle()
            frame.recycle()
            if (saved) thumbPath = out.path
        }
        // Clamps the duration into the UInt range, so a negative reading becomes 0 and anything
        // above about 4.29 billion ms is capped.
        VideoInfo(thumbPath, durationMs.coerceIn(0L, UInt.MAX_VALUE.toLong()).toUInt())
    } catch (_: Exception) {
        // Any exception, e.g. setDataSource on an unreadable file, yields no poster and a zero
        // duration rather than failing the send.
        VideoInfo(null, 0u)
    } finally {
        runCatching { retriever.release() }
    }
}

/**
 * A tappable video poster for a chat bubble, with a status overlay in the centre and a footer
 * showing the duration, size or upload status.
 */
@Composable
fun VideoBubble(
    attachment: Attachment,
    outgoing: Boolean,
    onClick: () -> Unit,
) {
    // Keyed on id and thumbnail byte count, so a thumbnail that arrives later with a different
    // length is decoded again; decodeUpright may return null.
    val decoded = remember(attachment.id, attachment.thumbnail.size) {
        decodeUpright(attachment.thumbnail)?.asImageBitmap()
    }
    // The declared dimensions take priority, then the decoded thumbnail's shape, and 16:9 is used
    // when neither is known.
    val ratio = when {
        attachment.width > 0u && attachment.height > 0u -> attachment.width.toFloat() / attachment.height.toFloat()
        decoded != null -> decoded.width.toFloat() / decoded.height.toFloat()
        else -> 16f / 9f
    }
    // Keeps very tall or very wide videos within bounds, e.g. a 9:21 clip (≈0.43) is drawn at 0.5
    // and a 3:1 clip at 2.0.
    val clamped = ratio.coerceIn(0.5f, 2.0f)
    // DOWNLOADING and EXPIRED bubbles are never tappable, and FAILED is tappable only for incoming
    // videos, whose viewer can retry the download.
    val clickable = attachment.state == AttachmentState.REMOTE ||
        attachment.state == AttachmentState.LOCAL ||
        attachment.state == AttachmentState.UPLOADING ||
        (attachment.state == AttachmentState.FAILED && !outgoing)

    // widthIn before fillMaxWidth fills the row up to 240dp, and aspectRatio then sets the height,
    // e.g. 240dp wide at ratio 2.0 is 120dp tall.
    Box(
        modifier = Modifier
            .widthIn(max = 240.dp)
            .fillMaxWidth()
            .aspectRatio(clamped)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.Black.copy(alpha = 0.35f))
            .clickable(enabled = clickable, onClick = onClick)
            .semantics { contentDescription = "Video" },
        contentAlignment = Alignment.Center,
    ) {
        // Without a decodable thumbnail the bubble shows only the dark wash behind the overlay.
        if (decoded != null) {
            Image(
                bitmap = decoded,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        // Center overlay: spinner while downloading, "Expired" label, otherwise a play glyph.
        Box(
            modifier = Modifier
                .size(48.dp)
                .background(Color.Black.copy(alpha = 0.55f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            when (attachment.state) {
                AttachmentState.DOWNLOADING -> Spinner(18.dp)
                AttachmentState.EXPIRED -> Text("Expired", color = Brand.dim, fontSize = 10.sp)
                else -> QIcon(
                    VoiceIcons.play,
                    size = 22.dp,
                    tint = Color.White,
                    strokeWidth = 2f,
                )
            }
        }
        // Parts are joined with a middle dot, e.g. an incoming remote clip shows its duration and
        // size. An outgoing LOCAL clip with zero duration yields an empty list.
        val footerParts = buildList {
            if (attachment.durationMs > 0u) add(formatVoiceDuration(attachment.durationMs))
            if (!outgoing && attachment.state == AttachmentState.REMOTE) add(fileSize(attachment.size))
            if (outgoing && attachment.state == AttachmentState.UPLOADING) add("Uploading…")
            if (outgoing && attachment.state == AttachmentState.FAILED) add("Upload failed")
        }
        val footer = footerParts.joinToString(" · ")
        // An empty footer draws no pill at all.
        if (footer.isNotEmpty()) {
            Text(
                text = footer,
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(8.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.6f))
                    .padding(horizontal = 8.dp, vertical = 2.dp),
                color = Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 15.sp,
            )
        }
    }
}

/**
 * A media3 [PlayerView] bound to an externally owned [player].
 */
@Composable
fun VideoSurface(player: ExoPlayer, modifier: Modifier = Modifier, controls: Boolean = true) {
    // The player and options are set only in the factory, which runs once per view; no update
    // block reapplies a changed player or controls argument to an existing view.
    AndroidView(
        factory = { ctx ->
            PlayerView(ctx).apply {
                layoutParams = android.view.ViewGroup.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                )
                this.player = player
                useController = controls
                setShowNextButton(false)
                setShowPreviousButton(false)
                setShowFastForwardButton(false)
                setShowRewindButton(false)
                setShutterBackgroundColor(android.graphics.Color.BLACK)
                // The controller bar hides again 2.5 seconds after it is shown.
                controllerShowTimeoutMs = 2500
            }
        },
        modifier = modifier,
        // Detach the player when the view is released.
        onRelease = { it.player = null },
    )
}

/**
 * An [ExoPlayer] for the local file at [path], remembered per path. It does not repeat and
 * starts playing when [autoPlay]; [onEnded] is called when playback ends. The caller renders it
 * with [VideoSurface].
 */
@Composable
fun rememberVideoPlayer(path: String, autoPlay: Boolean = true, onEnded: () -> Unit = {}): ExoPlayer {
    val ctx = LocalContext.current
    // The listener below reads this holder, so it always calls the latest onEnded without being
    // re-registered when the caller passes a new lambda.
    val currentOnEnded by rememberUpdatedState(onEnded)
    // A new path builds a new player. The DisposableEffect keyed on the player then releases the
    // old one. autoPlay is read only when the player is built.
    val player = remember(path) {
        ExoPlayer.Builder(ctx).build().apply {
            setMediaItem(MediaItem.fromUri(Uri.fromFile(File(path))))
            repeatMode = Player.REPEAT_MODE_OFF
            playWhenReady = autoPlay
            prepare()
        }
    }
    // This effect owns the player's lifetime: after onDispose releases it, the returned instance
    // must not be used again.
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // STATE_ENDED is reached because repeat is off; with repeating playback this
                // callback would not fire at the end of each loop.
                if (state == Player.STATE_ENDED) currentOnEnded()
            }
        }
        player.addListener(listener)
        onDispose {
            player.removeListener(listener)
            player.release()
        }
    }
    // Pause playback when a call becomes active.
    val core = core()
    // Collection runs for as long as this player is in composition and is cancelled when it leaves
    // or is replaced; playback is only paused, never resumed, by call changes.
    LaunchedEffect(player) {
        core.calls.state.collect { state ->
            when {
                // A null state means no call, and the other phases leave playback alone.
                state != null && (state.phase == CallPhase.Connecting || state.phase == CallPhase.Connected) -> {
                    if (player.isPlaying) player.pause()
                }
                else -> Unit
            }
        }
    }
    return player
}

/** Fullscreen black viewer for a video: a status while the file downloads and decrypts (or a
 * failure message with retry), then a [VideoSurface] filling the screen. The header carries the
 * sender, the timestamp and a close button.
 */
@Composable
fun VideoViewer(
    message: Message,
    attachment: Attachment,
    peerName: String,
    onClose: () -> Unit,
) {
    val core = core()
    val scope = rememberCoroutineScope()
    // Holds a readable error from a failed download; it is reset only when a different attachment
    // id is shown.
    var failed by remember(attachment.id) { mutableStateOf<String?>(null) }
    // Incoming videos that are still remote (or failed before) are downloaded on open.
    LaunchedEffect(attachment.id) {
        if (!message.outgoing &&
            (attachment.state == AttachmentState.REMOTE || attachment.state == AttachmentState.FAILED)
        ) {
            // The download suspends here; any failure is turned into text through describeError
            // and shown by the status pill.
            runCatching { core.client.downloadAttachment(attachment.id) }.onFailure { failed = it.describeError() }
        }
    }

    // The dialog spans the full width and draws behind the system bars, and it takes its secure
    // flag from the parent window.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
            securePolicy = SecureFlagPolicy.Inherit,
        ),
    ) {
        FullScreenDialogWindow()
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black),
            contentAlignment = Alignment.TopStart,
        ) {
            // Body: the player once a local file exists, otherwise a status pill. Outgoing
            // videos play from their local copy whatever their state.
            val playablePath = attachment.localPath.takeIf { attachment.state == AttachmentState.LOCAL || message.outgoing }
            // The file must also exist on disk; an outgoing video whose local copy is gone falls
            // through to the status pill.
            if (playablePath != null && File(playablePath).exists()) {
                // The player is created only in this branch, so leaving it disposes and releases
                // the player.
                val player = rememberVideoPlayer(path = playablePath)
                VideoSurface(player = player, modifier = Modifier.fillMaxSize())
            } else {
                Column(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.6f))
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // A local copy lets the delegated state be smart-cast to non-null in the
                    // branch below.
                    val localFailed = failed
                    // Order matters: expiry wins over an error message, and an error message
                    // replaces the retry prompt once one exists.
                    when {
                        attachment.state == AttachmentState.EXPIRED ->
                            Text("This video expired.", color = Brand.dim, fontSize = 12.sp)
                        localFailed != null ->
                            Text(localFailed, color = Brand.danger, fontSize = 12.sp)
                        attachment.state == AttachmentState.FAILED && !message.outgoing ->
                            Text(
                                text = "Download failed · Tap to retry",
                                color = Brand.danger,
                                fontSize = 12.sp,
                                modifier = Modifier.clickable {
                                    // The retry runs in the viewer's coroutine scope, so it is
                                    // cancelled if the viewer leaves composition.
                                    scope.launch {
                                        runCatching { core.client.downloadAttachment(attachment.id) }
                                            .onFailure { failed = it.describeError() }
                                    }
                                },
                            )
                        else -> Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Covers every other case, such as REMOTE, DOWNLOADING, or a LOCAL
                            // state whose file does not exist yet.
                            Spinner(size = 14.dp)
                            Text("Decrypting · ${fileSize(attachment.size)}", color = Brand.text, fontSize = 12.sp)
                        }
                    }
                }
            }

            // Drawn after the body, so it sits on top of the player within the Box.
            ViewerTopBar(
                title = if (message.outgoing) "You" else peerName,
                subtitle = "${dayLabel(message.sentAt.toLong())} · ${clockTime(message.sentAt.toLong())}",
                onClose = onClose,
            )
        }
    }
}

/**
 * A top strip for fullscreen viewers: a close (back-chevron) button, a title/subtitle header and
 * an optional [badge], on a translucent black wash.
 */
@Composable
fun ViewerTopBar(
    title: String,
    subtitle: String?,
    onClose: () -> Unit,
    badge: @Composable (() -> Unit)? = null,
) {
    // statusBarsPadding comes after background, so the wash extends under the status bar while the
    // content stays below it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.Black.copy(alpha = 0.55f))
            .statusBarsPadding()
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Clipping before clickable gives a round ripple, and the padding after it grows the touch
        // area to 44dp around the 20dp icon.
        Box(
            modifier = Modifier
                .clip(CircleShape)
                .clickable(onClick = onClose)
                .padding(12.dp)
                .semantics { contentDescription = "Close" },
        ) {
            QIcon(QIcons.back, size = 20.dp, tint = Color.White)
        }
        // weight(1f) gives the text all remaining width, so a badge stays at the right edge and a
        // long title ellipsizes.
        Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            Text(
                text = title,
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 20.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // With a null subtitle the header is a single line; the subtitle is cut at one line
            // without an ellipsis.
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    color = Color.White.copy(alpha = 0.65f),
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                    maxLines = 1,
                )
            }
        }
        // The badge gets end padding only when one is supplied.
        if (badge != null) {
            Box(modifier = Modifier.padding(end = 8.dp)) {
                badge()
            }
        }
    }
}
