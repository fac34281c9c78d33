/*
 * Renders the active call as an ongoing-call strip, a draggable floating remote-video window and a
 * picture-in-picture view. callBarText turns a call's phase, name and connect time into one status
 * line, and rememberCallClock supplies the ticking time it needs. The bar and the
 * picture-in-picture view both use that line. CurrentCallBar, FloatingCallVideo and
 * PictureInPictureCall read the app's call manager from core(). OngoingCallBar takes every action
 * as a callback, so its previews can render it with empty lambdas and a fixed time.
 */
package im.qchat.app.ui.calls

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.call.CallPhase
import im.qchat.app.call.CallUi
import im.qchat.app.ui.core
import im.qchat.app.ui.components.Avatar
import im.qchat.app.ui.components.QIcon
import im.qchat.app.ui.components.QIcons
import im.qchat.app.ui.components.qGlow
import im.qchat.app.ui.theme.Brand
import im.qchat.app.ui.theme.QAppearance
import im.qchat.app.ui.theme.QChatTheme
import im.qchat.app.ui.theme.QPalettes
import im.qchat.app.ui.theme.qFont
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

/** Height of the ongoing-call strip, below its status-bar padding. */
val CallBarHeight = 44.dp

/** The bar's status line: the peer's name (or a fallback) with a phase-specific
 * label, or the elapsed time while connected. */
fun callBarText(call: CallUi, nowMs: Long): String {
    // A name that is empty or only whitespace counts as missing, so each phase falls back to its
    // own generic label, such as "Unknown caller" for an incoming call.
    val who = call.name.takeIf { it.isNotBlank() }
    return when (call.phase) {
        CallPhase.Calling -> if (who != null) "Calling $who…" else "Calling…"
        CallPhase.Incoming -> (who ?: "Unknown caller") + " · Incoming call"
        CallPhase.Connecting -> (who ?: "Call") + " · Connecting…"
        CallPhase.Reconnecting -> (who ?: "Call") + " · Reconnecting…"
        CallPhase.Connected -> {
            // Example: connectedAt = 100_000 and nowMs = 234_500 give 134_500 / 1000 = 134
            // seconds. A null connectedAt makes the difference zero. The clamp keeps the count at
            // zero when the clock reads earlier than the connect time.
            val secs = ((nowMs - (call.connectedAt ?: nowMs)) / 1000).toInt().coerceAtLeast(0)
            (who ?: "Call") + " · " + formatElapsed(secs)
        }
        CallPhase.Ended -> (who ?: "Call") + " · " + (call.endReason ?: "Call ended")
    }
}

/**
 * The ticking "now" (millis) for the active call. While the call has a connect
 * time and has not ended, it updates on each whole-second boundary.
 */
@Composable
internal fun rememberCallClock(call: CallUi): Long {
    // The state is remembered across recompositions, so only the effect below writes it and
    // callers recompose on each tick.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val connectedAt = call.connectedAt
    val phase = call.phase
    // Keying on both values restarts the loop when the call connects, reconnects or ends. The
    // first write right away stops a stale time from showing after a restart.
    LaunchedEffect(connectedAt, phase) {
        now.longValue = System.currentTimeMillis()
        while (call.connectedAt != null && call.phase != CallPhase.Ended) {
            // Sleeps until the next whole second instead of a flat 1000 ms, so ticks do not drift.
            // Example: at 12_345_678 ms the remainder is 678, so it sleeps 322 ms and wakes at
            // 12_346_000.
            delay(1_000L - System.currentTimeMillis() % 1_000L)
            now.longValue = System.currentTimeMillis()
        }
    }
    // Returns the last written time. Once the loop stops because there is no connect time or the
    // call has ended, this value stays frozen.
    return now.longValue
}

/**
 * A small status dot with an expanding, fading pulse behind it while [live].
 * The pulse fits inside the 18 dp box.
 */
@Composable
private fun PulsingDot(color: Color, live: Boolean) {
    val transition = rememberInfiniteTransition(label = "call-dot")
    // One pulse cycle runs from 0 to 1 over 1400 ms at constant speed, then jumps back to 0.
    val p by transition.animateFloat(
        0f,
        1f,
        infiniteRepeatable(tween(durationMillis = 1400, easing = LinearEasing), RepeatMode.Restart),
        label = "p",
    )
    Box(Modifier.size(18.dp), contentAlignment = Alignment.Center) {
        if (live) {
            Box(
                Modifier
                    .size(10.dp)
                    .graphicsLayer {
                        // p is read inside the layer block, so each frame changes only the layer
                        // and not the composition. At p = 0.5 the halo is scaled 1.45× with alpha
                        // 0.275. At p = 1 it is 1.9× and fully transparent.
                        val s = 1f + p * 0.9f
                        scaleX = s
                        scaleY = s
                        alpha = (1f - p) * 0.55f
                    }
                    .background(color, CircleShape),
            )
        }
        // The solid 8 dp dot is drawn after the halo, so it stays on top and stays visible when
        // the dot is not live.
        Box(Modifier.size(8.dp).background(color, CircleShape))
    }
}

/**
 * The ongoing-call strip: a pulsing status dot, the status text, an optional
 * video glyph, a mute toggle and a hang-up button over a tinted wash. Tapping
 * the strip opens the call unless it has ended.
 *
 * [nowMs] defaults to the live [rememberCallClock].
 */
@Composable
fun OngoingCallBar(
    call: CallUi,
    onOpen: () -> Unit,
    onToggleMute: () -> Unit,
    onHangup: () -> Unit,
    modifier: Modifier = Modifier,
    nowMs: Long = rememberCallClock(call),
) {
    val connected = call.phase == CallPhase.Connected
    val ended = call.phase == CallPhase.Ended
    // Reconnecting is the only phase that makes the dot red. The wash tint below still uses the
    // accent colour for it.
    val dotColor = when {
        ended -> Brand.dim
        connected -> Brand.success
        call.phase == CallPhase.Reconnecting -> Brand.danger
        else -> Brand.accent
    }
    val line = Brand.line
    val tint = if (ended) Brand.dim else if (connected) Brand.success else Brand.accent
    val describe = callBarText(call, nowMs)

    // Order matters. The backgrounds, the bottom rule and the click target come before
    // statusBarsPadding, so they also cover the status-bar inset. The 44 dp height and the inner
    // padding apply only to the area below that inset.
    Row(
        modifier
            .fillMaxWidth()
            .background(Brand.surface)
            .background(
                Brush.horizontalGradient(listOf(tint.copy(alpha = 0.22f), tint.copy(alpha = 0.06f))),
            )
            .drawBehind {
                // Draws a 1 dp rule along the bottom edge of the full strip, status-bar area
                // included.
                drawRect(
                    line,
                    topLeft = Offset(0f, size.height - 1.dp.toPx()),
                    size = androidx.compose.ui.geometry.Size(size.width, 1.dp.toPx()),
                )
            }
            .clickable(enabled = !ended, role = Role.Button, onClick = onOpen)
            .statusBarsPadding()
            .height(CallBarHeight)
            .padding(start = 12.dp, end = 8.dp)
            .semantics {
                // While the call is live, the spoken label adds the tap action. An ended bar is
                // not clickable, so it only reads the status.
                contentDescription = if (ended) describe else "$describe. Return to the call"
            },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The pulse runs for every phase except Ended.
        PulsingDot(dotColor, live = !ended)
        Text(
            describe,
            Modifier.weight(1f),
            color = Brand.text,
            style = qFont(
                TextStyle(
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    fontFeatureSettings = "tnum",
                    lineHeight = 18.sp,
                ),
            ),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (call.video) {
            QIcon(QIcons.video, size = 16.dp, tint = Brand.dim)
        }
        // Mute is hidden for Ended and also for Incoming, so an incoming call shows only the
        // status and the red button.
        if (!ended && call.phase != CallPhase.Incoming) {
            Box(
                Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .background(if (call.muted) Brand.danger.copy(alpha = 0.16f) else Color.Transparent)
                    .clickable(role = Role.Switch, onClick = onToggleMute)
                    .semantics { contentDescription = if (call.muted) "Unmute" else "Mute" },
                contentAlignment = Alignment.Center,
            ) {
                QIcon(
                    if (call.muted) QIcons.micOff else QIcons.mic,
                    size = 16.dp,
                    tint = if (call.muted) Brand.danger else Brand.soft,
                )
            }
        }
        if (!ended) {
            Box(
                Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .background(Brand.danger)
                    .clickable(role = Role.Button, onClick = onHangup)
                    .semantics {
                        // The same callback serves both cases. For an incoming call the button is
                        // announced as Decline.
                        contentDescription = if (call.phase == CallPhase.Incoming) "Decline" else "Hang up"
                    },
                contentAlignment = Alignment.Center,
            ) {
                QIcon(QIcons.hangup, size = 16.dp, tint = Color.White)
            }
        }
    }
}

/**
 * Binds the app's call manager to [OngoingCallBar]: mute and hang-up go to the
 * live call, [onOpen] is supplied by the caller.
 */
@Composable
fun CurrentCallBar(call: CallUi, onOpen: () -> Unit, modifier: Modifier = Modifier) {
    // The method references bind to the calls instance read in this composition, so the callbacks
    // act on that manager.
    val calls = core().calls
    OngoingCallBar(
        call = call,
        onOpen = onOpen,
        onToggleMute = calls::toggleMute,
        onHangup = calls::hangup,
        modifier = modifier,
    )
}

/**
 * The fixed window size in dp. It is converted to pixels inside the layout to work out how far the
 * window can travel.
 */
private val PipWidth = 104.dp
private val PipHeight = 148.dp

/**
 * A small floating remote-video window, shown only while there is a remote
 * video track. It starts at the top-end corner, can be dragged within the
 * padded area, and a tap fires [onOpen].
 */
@Composable
fun FloatingCallVideo(onOpen: () -> Unit, modifier: Modifier = Modifier) {
    val calls = core().calls
    val track = calls.remoteVideo.collectAsState().value
    // Returning before any state is remembered means nothing is shown without a track. Because the
    // position below is remembered only after this check, it is dropped when the track goes away,
    // and the window reappears at its starting corner.
    if (track == null) return
    val density = LocalDensity.current
    val shape = RoundedCornerShape(16.dp)
    // Pixel-space position of the window's top-left; null until first dragged.
    val pos = remember { mutableStateOf<Offset?>(null) }

    BoxWithConstraints(modifier.fillMaxSize().padding(12.dp)) {
        // The travel bounds are the padded container minus the window size. Example: 400 px of
        // width and a 208 px window give maxXf = 192. The clamp to zero stops the range from going
        // negative when the window is larger than the space.
        val w = with(density) { PipWidth.toPx() }
        val h = with(density) { PipHeight.toPx() }
        val maxXf = (constraints.maxWidth - w).coerceAtLeast(0f)
        val maxYf = (constraints.maxHeight - h).coerceAtLeast(0f)
        // Until the window is dragged, it sits at the top-end corner: x at the right bound, y at
        // the top.
        val at = pos.value ?: Offset(maxXf, 0f)
        Box(
            Modifier
                .offset { IntOffset(at.x.roundToInt(), at.y.roundToInt()) }
                .size(PipWidth, PipHeight)
                .qGlow(shape, Brand.glow, 20.dp)
                .clip(shape)
                .background(Brand.card)
                .border(1.dp, Brand.accent.copy(alpha = 0.6f), shape)
                // Dragging moves the window, kept inside the travel bounds.
                .pointerInput(maxXf, maxYf) {
                    // The gesture handler restarts whenever the bounds change, so it never clamps
                    // against stale limits. Each step reads the current position and adds the drag
                    // delta. Consuming the change keeps the movement from reaching other gesture
                    // handlers.
                    detectDragGestures { change, dragAmount ->
                        change.consume()
                        val from = pos.value ?: Offset(maxXf, 0f)
                        pos.value = Offset(
                            (from.x + dragAmount.x).coerceIn(0f, maxXf),
                            (from.y + dragAmount.y).coerceIn(0f, maxYf),
                        )
                    }
                }
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    role = Role.Button,
                    onClick = onOpen,
                )
                .semantics { contentDescription = "Video call. Return to the call" },
            contentAlignment = Alignment.TopStart,
        ) {
            // The remote track is drawn with the call manager's shared EGL context.
            VideoView(
                track = track,
                egl = calls.eglBase,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}

/**
 * The call as shown in picture-in-picture mode: the remote video when there is
 * one, otherwise a gradient with the avatar and the status line. There are no
 * call controls here.
 */
@Composable
fun PictureInPictureCall(call: CallUi) {
    // Both sources are needed: the call's remoteVideo flag and the manager's live track. Video is
    // shown only when both agree and the call has not ended.
    val calls = core().calls
    val remote = calls.remoteVideo.collectAsState()
    val now = rememberCallClock(call)
    val palette = Brand.palette
    Box(
        Modifier.fillMaxSize().drawBehind {
            // The gradient is drawn behind both branches, so it shows through around letterboxed
            // video and behind the avatar.
            drawRect(Brush.verticalGradient(0f to palette.callTop, 1f to palette.bg))
        },
        contentAlignment = Alignment.Center,
    ) {
        val rt = remote.value
        if (call.remoteVideo && rt != null && call.phase != CallPhase.Ended) {
            VideoView(
                track = rt,
                egl = calls.eglBase,
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            // No remote video: avatar and status line.
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The avatar is given the display name and the optional photo path. The status
                // line under it ticks from rememberCallClock, just like the bar.
                Avatar(call.name, size = 48.dp, imagePath = call.photo)
                Text(
                    callBarText(call, now),
                    color = Brand.text,
                    fontSize = 11.sp,
                    lineHeight = 14.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * Builds a CallUi with fixed sample fields for previews. Only the phase, video and muted vary.
 */
internal fun previewCall(phase: CallPhase, video: Boolean = false, muted: Boolean = false): CallUi =
    CallUi(1uL, ByteArray(16), "Alice", null, video, true, phase, 0L, muted)

@Preview
@Composable
private fun CallBarPreview() {
    QChatTheme(QAppearance()) {
        Column {
            // Passing nowMs explicitly means the default rememberCallClock is never evaluated, so
            // each preview shows a static time instead of a live clock.
            OngoingCallBar(previewCall(CallPhase.Connected, video = true), {}, {}, {}, nowMs = 134_000L)
            OngoingCallBar(previewCall(CallPhase.Calling), {}, {}, {}, nowMs = 0L)
            OngoingCallBar(previewCall(CallPhase.Reconnecting, muted = true), {}, {}, {}, nowMs = 0L)
        }
    }
}

@Preview
@Composable
private fun CallBarGlacierPreview() {
    // The same connected bar under a different palette, to check its tints and contrast.
    QChatTheme(QAppearance(QPalettes.glacier)) {
        OngoingCallBar(previewCall(CallPhase.Connected, video = true), {}, {}, {}, nowMs = 134_000L)
    }
}
