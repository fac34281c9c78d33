/*
 * Implements press-and-hold voice notes for the chat screen. A mic button's gesture drives
 * VoiceRecordState from Idle to Holding, then either to Locked by dragging up, or back to Idle on
 * release or a leftward cancel slide. While a take is live, a coroutine ticks every SAMPLE_MS,
 * reads VoiceRecorder's peak level and advances the clock. The recording bars, lock hint and
 * waveform all redraw from that observable state. On send, the state builds a 100-byte waveform,
 * stops the recorder and passes the resulting VoiceDraft and view-once flag to onDone. Helper
 * composables gate microphone permission and show coach marks.
 */
package im.qchat.app.ui.chats

import android.Manifest
import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import im.qchat.app.ui.core
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.ui.components.QButton
import im.qchat.app.ui.components.QButtonKind
import im.qchat.app.ui.components.QButtonSize
import im.qchat.app.ui.components.QIcons
import im.qchat.app.ui.components.QModal
import im.qchat.app.ui.theme.Brand
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import im.qchat.app.ui.components.QIcon
import im.qchat.app.ui.components.qGlow
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.semantics.Role
import androidx.compose.runtime.LaunchedEffect
import kotlinx.coroutines.delay
import androidx.compose.foundation.Canvas
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.tooling.preview.Preview
import im.qchat.app.ui.components.QIconDef
import im.qchat.app.ui.theme.QTheme
import androidx.compose.runtime.Stable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import im.qchat.app.call.CallPhase
import android.media.MediaRecorder
import android.os.Build
import android.content.Context
import java.io.File

// Voice note timing, in milliseconds.
private const val HOLD_MS = 180L
/**
 * The cap of 900,000 ms is 15 minutes, which matches the "15 min" label the locked bar shows once
 * atLimit is true.
 */
const val MAX_VOICE_MS = 900_000L
/**
 * Takes shorter than this still get stopped and written, but send() then discards them instead of
 * handing them to onDone.
 */
const val MIN_VOICE_MS = 1_000L
/**
 * Each tick adds one level sample, so a full 15-minute take holds 900,000 / 50 = 18,000 levels.
 */
private const val SAMPLE_MS = 50L

/** Remembers the voice recording state. Any live take is dropped when the
 *  lifecycle reaches ON_STOP or when the state leaves composition; an active
 *  call also drops it, and the screen is kept on while recording. */
@Composable
fun rememberVoiceRecordState(): VoiceRecordState {
    // The context is captured once by the key-less remember below, so the recorder and the toast
    // lambda keep whichever context was current on first composition.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val state = remember {
        VoiceRecordState(
            VoiceRecorder(context),
            scope,
        ) { android.widget.Toast.makeText(context, it, android.widget.Toast.LENGTH_SHORT).show() }
    }
    // Leaving composition drops any live take; interrupt() is a no-op when idle.
    DisposableEffect(state) { onDispose { state.interrupt() } }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle, state) {
        // ON_STOP covers the app going to the background, so a take never keeps recording off
        // screen.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) state.interrupt()
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // Calls and voice notes share the mic: watch call state for the whole
    // lifetime of the state.
    val core = core()
    androidx.compose.runtime.LaunchedEffect(state) {
        // A call that exists and has not reached CallPhase.Ended interrupts the take. Idle states
        // ignore it, because interrupt() checks recording first.
        core.calls.state.collect { call -> if (call != null && call.phase != CallPhase.Ended) state.interrupt() }
    }
    val view = androidx.compose.ui.platform.LocalView.current
    val recording = state.recording
    // The effect is keyed on recording, so each true/false flip disposes the previous effect and
    // runs a new one.
    DisposableEffect(recording) {
        // Keep the screen on for the take so a timeout doesn't dim the display.
        view.keepScreenOn = recording
        // When a take ends, the disposer captured from the recording=true composition clears the
        // flag, so the screen-on request never outlives the take.
        onDispose { if (recording) view.keepScreenOn = false }
    }
    // One-shot tooltip auto-dismiss.
    androidx.compose.runtime.LaunchedEffect(state.tooltip) {
        // The effect restarts whenever tooltip changes. Setting it true starts a 2.2 s timer that
        // clears it, and clearing it early cancels the pending delay.
        if (state.tooltip) { kotlinx.coroutines.delay(2_200); state.tooltip = false }
    }
    return state
}

/* ── mic permission gate ────────────────────────────────────────────────
   A granted request hints how to record; a denial without a rationale to
   show marks the permission as refused. */

@Composable
fun rememberMicPermission(): MicPermission {
    val ctx = LocalContext.current
    // Holds the permission object across recompositions; its fields are read and written by the
    // launcher callback and the modal.
    val m = remember { MicPermission(ctx) }
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) android.widget.Toast.makeText(ctx, "Hold the mic to record.", android.widget.Toast.LENGTH_SHORT).show()
        else m.refused = (ctx as? Activity)?.let {
            !it.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)
        } ?: false
    }
    // Reassigned on every composition so launch always points at the launcher registered in the
    // current composition.
    m.launch = { launcher.launch(Manifest.permission.RECORD_AUDIO) }
    // The modal is emitted wherever rememberMicPermission is called, so callers get the dialog
    // without composing it themselves.
    MicPermissionModal(m)
    return m
}

// Asks the user for microphone access, or points to the app's system settings once access was refused.
@Composable
private fun MicPermissionModal(mic: MicPermission) {
    val context = LocalContext.current
    // Visibility follows mic.asking, and every button and the close action reset it to false
    // before doing anything else.
    QModal(
        open = mic.asking,
        title = "Microphone",
        onClose = { mic.asking = false },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
            Text(
                "Voice messages need the microphone. Q Chat only listens while you hold the mic button " +
                    "(or a locked recording is running), and the recording is encrypted on this phone " +
                    "before it's sent.",
                color = Brand.dim, fontSize = 13.sp, lineHeight = 19.sp,
            )
            if (mic.refused) {
                Text(
                    "Microphone access is off for Q Chat. Turn it on in Settings → Permissions.",
                    color = Brand.soft, fontSize = 12.sp, lineHeight = 17.sp,
                )
                // Opens this app's system details page; runCatching swallows a failure to start
                // the activity so the tap just closes the modal.
                QButton("Open settings", onClick = {
                    mic.asking = false
                    runCatching {
                        context.startActivity(
                            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", context.packageName, null))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    }
                }, size = QButtonSize.Md)
            } else {
                // Closes the modal first, then runs the launcher set in rememberMicPermission,
                // whose result callback shows the hint or sets refused.
                QButton("Continue", onClick = { mic.asking = false; mic.launch() },
                    icon = QIcons.mic, size = QButtonSize.Md)
            }
            QButton("Not now", onClick = { mic.asking = false }, kind = QButtonKind.Ghost, size = QButtonSize.Md)
        }
    }
}

// Press-and-hold microphone button with its lock hint.
@Composable
fun VoiceMicButton(
    state: VoiceRecordState,
    mic: MicPermission,
    cancelPx: Float,
    enabled: Boolean = true
) {
    val haptics = LocalHapticFeedback.current
    val density = LocalDensity.current
    // Dragging up by 72 dp locks the take; the same distance scales lift from 0 to 1 in onDrag.
    val lockPx = with(density) { 72.dp.toPx() }
    val holding = state.phase == RecordPhase.Holding

    // Always read the latest cancel threshold, never below 120dp.
    val currentCancel by rememberUpdatedState(cancelPx.coerceAtLeast(with(density) { 120.dp.toPx() }))

    val scale by animateFloatAsState(
        targetValue = if (holding) 1.35f else 1.0f,
        animationSpec = tween(durationMillis = 160),
        label = "micScale"
    )

    Box(modifier = Modifier.size(44.dp), contentAlignment = Alignment.Center) {
        if (holding) {
            val lift = state.lift
            LockHint(
                lift = lift,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .offset {
                        IntOffset(
                            x = 0,
                            y = -(with(density) { 64.dp.toPx() } + state.lift * lockPx * 0.4f).toInt()
                        )
                    }
                    .requiredSize(width = 36.dp, height = 64.dp)
            )
        }

        Box(
            modifier = Modifier
                .size(44.dp)
                .graphicsLayer {
                    scaleX = scale
                    scaleY = scale
                }
                .qGlow(
                    shape = CircleShape,
                    enabled = holding
                )
                .clip(CircleShape)
                .background(if (holding) Brand.danger else Brand.accent)
                .pointerInput(enabled) {
                    // pointerInput is keyed on enabled, so toggling it restarts this block; when
                    // disabled the block returns and touches get no recording behaviour.
                    if (!enabled) return@pointerInput
                    awaitEachGesture {
                        // requireUnconsumed = false accepts the press even if another modifier
                        // already consumed the down event.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        haptics.performHapticFeedback(HapticFeedbackType.LongPress)

                        // Start capture.
                        val held = mic.start()
                        // When mic.start() reports false, no capture is attempted and the gesture
                        // ends here, leaving the state Idle.
                        if (!held) {
                            state.onReleaseNotHeld()
                            return@awaitEachGesture
                        }
                        // onHeld may still fail to start the recorder. In that case phase stays
                        // Idle, onDrag and onRelease are ignored, and the final cancel() only
                        // resets.
                        state.onHeld(0f, 0f, lockPx, currentCancel)

                        var cancelled = false
                        // drag returns once the pointer lifts or the gesture is cancelled, so
                        // everything after it runs exactly once per press.
                        drag(down.id) { change: PointerInputChange ->
                            val dx = change.position.x - down.position.x
                            // Positive when the finger has moved up from where it went down, since
                            // screen y grows downward.
                            val dyUp = down.position.y - change.position.y
                            // Leftward drag past the threshold cancels.
                            if (dx < -currentCancel) {
                                cancelled = true
                                change.consume()
                                // Returns only from this event's lambda; dragging continues, and
                                // moving back inside the threshold clears cancelled on the next
                                // event.
                                return@drag
                            }
                            // onDrag divides dx by the same threshold, so slide reaches 1 exactly
                            // where a further move would cancel.
                            cancelled = false
                            state.onDrag(
                                dx,
                                dyUp,
                                lockPx,
                                currentCancel
                            )
                            // Locking happens mid-drag. After that onDrag ignores moves because
                            // phase is no longer Holding, and onReleaseLocked's own phase check
                            // makes repeat calls harmless.
                            if (dyUp >= lockPx) {
                                state.onReleaseLocked()
                            }
                            change.consume()
                        }
                        // Released without locking.
                        if (state.phase != RecordPhase.Locked) {
                            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                            // A cancelled release drops the take instead of calling onRelease,
                            // and skips onDrag for that final move.
                            if (cancelled) state.cancel() else state.onRelease()
                        }
                    }
                }
                .semantics {
                    contentDescription = "Hold to record a voice message"
                },
            contentAlignment = Alignment.Center
        ) {
            QIcon(
                QIcons.mic,
                size = 20.dp,
                tint = if (holding) Color.White else Brand.onAccent
            )
        }
    }
}

@Composable
fun RowScope.RecordingBar(state: VoiceRecordState) {
    Row(
        modifier = Modifier
            .weight(1f)
            .height(44.dp)
            .clip(CircleShape)
            .background(Brand.surface)
            .border(1.dp, Brand.line, CircleShape)
            .padding(start = 14.dp, end = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        RecDot(paused = state.paused)
        Text(
            voiceClock(state.elapsedMs), color = Brand.text, fontSize = 14.sp, fontWeight = FontWeight.Medium,
            lineHeight = 20.sp,
        )
        LiveWaveform(state.levels, Modifier.weight(1f).height(22.dp))
        val slide = state.slide
        // Past 70% of the cancel distance the label turns to the danger colour as a warning.
        val cancelText = if (slide > 0.7f) Brand.danger else Brand.dim
        Text(
            "‹ Slide to cancel", color = cancelText, fontSize = 12.sp, lineHeight = 16.sp,
            modifier = Modifier.graphicsLayer {
                // The label slides up to 24 dp left and fades to 0.2 alpha at slide 1 (1 − 0.8 ×
                // 1), following the finger.
                translationX = -slide * 24.dp.toPx()
                alpha = 1f - 0.8f * slide
            },
        )
    }
}

@Composable
private fun LockHint(lift: Float, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(18.dp)
    // The hint highlights once the finger has covered 60% of the lock distance.
    val border = if (lift > 0.6f) Brand.accent else Brand.line
    val iconColor = if (lift > 0.6f) Brand.accent else Brand.soft
    Column(
        modifier = modifier
            .clip(shape)
            .background(Brand.surface.copy(alpha = 0.95f))
            .border(1.dp, border, shape)
            .padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        QIcon(QIcons.lock, size = 16.dp, tint = iconColor)
        Text(
            "⌃", color = Brand.dim, fontSize = 14.sp, lineHeight = 14.sp,
            modifier = Modifier.graphicsLayer { translationY = -lift * 6f },
        )
    }
}

/**
 * Reads the value inside the graphics layer block, so the layer updates without recomposing the
 * caller.
 */
private fun voiceMicCancelProgress(currentCancel: State<Float>): Float {
    return currentCancel.value
}

private fun voiceMicScale(scale: State<Float>): Float {
    return scale.value
}

// Mic button layer: press scale, drift with the cancel slide while held, fade when disabled.
private fun voiceMicGraphicsLayer(holding: Boolean, state: VoiceRecordState, enabled: Boolean, scale: State<Float>, currentCancel: State<Float>, graphicsLayer: GraphicsLayerScope) {
    graphicsLayer.scaleX = voiceMicScale(scale)
    graphicsLayer.scaleY = voiceMicScale(scale)
    // While holding, the button drifts left by half of slide times the threshold; slide 0.5 with a
    // 300 px threshold gives −75 px.
    graphicsLayer.translationX = if (holding) -state.slide * voiceMicCancelProgress(currentCancel) * 0.5f else 0f
    graphicsLayer.alpha = if (enabled) 1f else 0.4f
}

/**
 * Recording bar shown while the capture is locked: REC dot, timer and live [LiveWaveform] on the
 * top row; delete, pause/resume, the optional view-once toggle and the send button below.
 * The card border turns accent-colored while "view once" is on.
 */
@Composable
fun LockedRecordingBar(state: VoiceRecordState, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(22.dp)
    // The hint state is derived from the current viewOnce flag and handed to ViewOnceHint with its
    // label above the card.
    val hint = rememberViewOnceHint(state.viewOnce)
    Column(modifier.fillMaxWidth(), horizontalAlignment = Alignment.End) {
        ViewOnceHint(hint, Modifier.padding(bottom = 8.dp), "View once: they can play it one time")
        Column(
            Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(Brand.surface)
                .border(1.dp, if (state.viewOnce) Brand.accent.copy(alpha = 0.6f) else Brand.line, shape)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                RecDot(state.paused)
                Text(
                    voiceClock(state.elapsedMs),
                    color = Brand.text,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 20.sp,
                )
                LiveWaveform(state.levels, Modifier.weight(1f).height(26.dp))
                // atLimit is reached when the ticker has counted MAX_VOICE_MS; the ticker has
                // already paused the recorder at that point.
                if (state.atLimit) {
                    Text("15 min", color = Brand.dim, fontSize = 11.sp, lineHeight = 16.sp)
                }
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                RoundAction(VoiceIcons.trash, "Delete recording", Brand.danger, onClick = { state.cancel() })
                // The pause control is hidden at the limit, because togglePause refuses to resume
                // once atLimit is true.
                if (!state.atLimit) {
                    RoundAction(
                        if (state.paused) QIcons.mic else VoiceIcons.pause,
                        if (state.paused) "Resume recording" else "Pause recording",
                        onClick = { state.togglePause() },
                    )
                }
                Box(Modifier.weight(1f))
                if (state.viewOnce) {
                    Text(
                        "View once",
                        color = Brand.soft,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 16.sp,
                    )
                }
                if (state.allowViewOnce) {
                    // Writes straight to state.viewOnce, which send() reads before clearing it for
                    // the next take.
                    ViewOnceToggle(state.viewOnce, { state.viewOnce = it })
                }
                Box(
                    Modifier
                        .size(44.dp)
                        .qGlow(CircleShape)
                        .clip(CircleShape)
                        .background(Brand.accent)
                        .clickable(role = Role.Button, onClick = { state.send() })
                        .semantics {
                            contentDescription =
                                if (state.viewOnce) "Send one-time voice message" else "Send voice message"
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    QIcon(QIcons.send, size = 18.dp, tint = Brand.onAccent)
                }
            }
        }
    }
}

@Composable
fun HoldToRecordTooltip(state: VoiceRecordState) {
    // tooltip is set by onRelease after a tap too short to count and cleared 2.2 s later by
    // rememberVoiceRecordState.
    if (!state.tooltip) return
    MicCoachMark("Hold to record, release to send")
}

@Composable
fun VoiceCoachMark(show: Boolean, onDismiss: () -> Unit) {
    if (!show) return
    // Dismisses the coach mark on its own after seven seconds.
    LaunchedEffect(Unit) {
        delay(7_000)
        onDismiss()
    }
    MicCoachMark("Hold to record a voice message", onClick = onDismiss, icon = true)
}

/*
 * MicCoachMark composable: a small bordered hint bubble with an optional
 * microphone badge, an optional dismiss action and a pointer triangle.
 */
@Composable
private fun MicCoachMark(text: String, icon: Boolean = false, onClick: (() -> Unit)? = null) {
    // A compact bubble, right-aligned, with a downward tail below it.
    // Hairline border so it reads as a tooltip, not a banner.
    val bubble = Brand.card
    val edge = Brand.accent.copy(alpha = 0.55f)
    Column(
        modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
        horizontalAlignment = Alignment.End,
    ) {
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(14.dp))
                .background(bubble)
                .border(1.dp, edge, RoundedCornerShape(14.dp))
                .then(if (onClick != null) Modifier.clickable(onClickLabel = "Dismiss", onClick = onClick) else Modifier)
                .padding(start = 12.dp, end = 14.dp, top = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (icon) {
                Box(
                    Modifier.size(24.dp).background(Brand.accent, CircleShape),
                    contentAlignment = Alignment.Center,
                ) { QIcon(QIcons.mic, size = 14.dp, tint = Brand.onAccent) }
            }
            Text(text, color = Brand.text, fontSize = 13.sp, fontWeight = FontWeight.Medium, lineHeight = 18.sp)
        }
        // Downward tail (filled triangle with a stroked outline) under the
        // bubble. `remember`ed so the draw block isn't reallocated each
        // recomposition. We then paint a card-coloured rect over the top stroke
        // edge to erase the seam where the tail's outline joins the bubble's bottom
        // border, so they read as one shape.
        val drawTail: DrawScope.() -> Unit = remember(bubble, edge) { {
            val tail = Path().apply {
                // The triangle spans the full canvas width at its top edge and meets at the bottom
                // centre, pointing down toward the mic button.
                moveTo(0f, 0f); lineTo(size.width, 0f); lineTo(size.width / 2f, size.height); close()
            }
            drawPath(tail, bubble)                                   // filled tail
            drawPath(tail, edge, style = Stroke(width = 1.dp.toPx()))// tail outline
            // Knock out the seam (a 1.6dp tall strip, inset 1dp on each side) so the
            // bubble's bottom border doesn't cut across the tail.
            drawRect(
                bubble,
                topLeft = Offset(1.dp.toPx(), -1.dp.toPx()),
                size = Size(size.width - 2.dp.toPx(), 1.6.dp.toPx()),
            )
        } }
        // The 16 dp end padding lines the tail up under the right-aligned bubble, above the mic
        // button.
        Canvas(
            modifier = Modifier.padding(end = 16.dp).size(width = 12.dp, height = 7.dp),
            onDraw = drawTail,
        )
    }
}

// Pulsing recording indicator; dimmed and held at half alpha while paused.
@Composable
private fun RecDot(paused: Boolean) {
    val t = rememberInfiniteTransition(label = "rec")
    // Alpha runs from 1 to 0.25 over 650 ms and back, a 1.3 s pulse; the transition keeps running
    // while paused but its value is ignored.
    val a by t.animateFloat(1f, 0.25f, infiniteRepeatable(tween(650), RepeatMode.Reverse), label = "recDot")
    Box(
        Modifier.size(10.dp).graphicsLayer { alpha = if (paused) 0.5f else a }
            .background(if (paused) Brand.dim else Brand.danger, CircleShape)
    )
}

// Draws the most recent levels as right-aligned rounded bars that fit the available width.
@Composable
private fun LiveWaveform(levels: List<Float>, modifier: Modifier = Modifier) {
    val active = Brand.soft
    // Remembered per levels list; each tick replaces levels with a new list, so the draw lambda is
    // rebuilt once per sample.
    val draw: DrawScope.() -> Unit = remember(levels, active) {
        {
            val barW = 2.5.dp.toPx(); val gap = 2.dp.toPx()
            // Counts how many bar-plus-gap slots fit, treating the last gap as unused. At density
            // 1 and 100 px width, (100 + 2) / 4.5 = 22 bars.
            val maxBars = ((size.width + gap) / (barW + gap)).toInt().coerceAtLeast(1)
            val tail = levels.takeLast(maxBars)
            // Starting x is chosen so the last bar ends flush with the right edge. In the 100 px
            // example, 100 − 22 × 4.5 + 2 = 3, and the last bar ends at 3 + 21 × 4.5 + 2.5 = 100.
            var x = size.width - tail.size * (barW + gap) + gap
            tail.forEach { f ->
                val h = size.height * f.coerceIn(0.22f, 1f)
                drawRoundRect(active, topLeft = Offset(x, (size.height - h) / 2f),
                    size = Size(barW, h), cornerRadius = CornerRadius(barW / 2f))
                x += barW + gap
            }
        }
    }
    Canvas(modifier, onDraw = draw)
}

@Composable
private fun RoundAction(icon: QIconDef, label: String, tint: Color = Brand.soft, onClick: () -> Unit) {
    Box(
        Modifier.size(40.dp).clip(CircleShape).border(1.dp, Brand.line, CircleShape)
            .clickable(role = Role.Button, onClick = onClick).semantics { contentDescription = label },
        contentAlignment = Alignment.Center
    ) { QIcon(icon, size = 18.dp, tint = tint) }
}

@Preview @Composable private fun LockedRecordingBarPreview() { QTheme { Box(Modifier.background(Brand.bg).fillMaxSize()) } }

/**
 * The press-and-hold voice recorder's state: the phase (idle, holding, locked), the finger's lift
 * toward the lock and slide toward cancel, the elapsed time and live levels. A finished take goes
 * to [onDone] with the one-time flag; a take shorter than [MIN_VOICE_MS] is dropped.
 */
@Stable
class VoiceRecordState internal constructor(
    private val recorder: VoiceRecorder,
    private val scope: CoroutineScope,
    private val toast: (String) -> Unit,
) {
    /**
     * Only the methods below change phase, and most of them check it first, so calls arriving in
     * the wrong phase are ignored.
     */
    internal var phase by mutableStateOf(RecordPhase.Idle)
        private set
    /**
     * Fraction of the lock distance covered, 0..1, set in onDrag and zeroed when locking or
     * resetting.
     */
    var lift by mutableFloatStateOf(0f)
        private set
    /**
     * Fraction of the cancel distance covered leftward, 0..1, read by the recording bar's label.
     */
    var slide by mutableFloatStateOf(0f)
        private set
    var elapsedMs by mutableLongStateOf(0L)
        private set
    var paused by mutableStateOf(false)
        private set
    /**
     * Grows by one 0..1 sample per unpaused tick and is cleared by reset(); the bars show its tail
     * and send() condenses it.
     */
    var levels by mutableStateOf<List<Float>>(emptyList())
        private set
    /**
     * Not cleared by reset(), so a cancelled take keeps the choice; only send() sets it back to
     * false.
     */
    var viewOnce by mutableStateOf(false)
    var allowViewOnce by mutableStateOf(true)
    var tooltip by mutableStateOf(false)
    val atLimit: Boolean get() = elapsedMs >= MAX_VOICE_MS
    /**
     * True in both Holding and Locked; this is what interrupt(), send() and togglePause() check.
     */
    val recording: Boolean get() = phase != RecordPhase.Idle

    /** Receives each finished take and whether it is one-time. */
    var onDone: (VoiceDraft, Boolean) -> Unit = { _, _ -> }

    /**
     * The sampling coroutine for the current take. It runs in the composition scope, so it also
     * stops when the owning composable leaves.
     */
    private var ticker: Job? = null

    @Suppress("UNUSED_PARAMETER")
    fun onHeld(x: Float, y: Float, lockPx: Float, cancelPx: Float) {
        // The recorder starts before any state changes, so a failure leaves phase Idle and shows
        // only the toast.
        if (!recorder.start()) {
            toast("Couldn't start recording.")
            return
        }
        reset()
        phase = RecordPhase.Holding
        ticker = scope.launch {
            while (true) {
                delay(SAMPLE_MS)
                // Paused ticks neither advance the clock nor add levels, so elapsedMs counts only
                // recorded time.
                if (paused) continue
                elapsedMs += SAMPLE_MS
                levels = levels + recorder.level()
                // Reaching the cap pauses capture instead of stopping it; the take stays live
                // until the user sends or deletes it.
                if (atLimit) {
                    recorder.pause()
                    paused = true
                }
            }
        }
    }

    fun onDrag(dx: Float, dyUp: Float, lockPx: Float, cancelPx: Float) {
        if (phase != RecordPhase.Holding) return
        // For example, a 36 px upward drag with lockPx 144 gives lift 0.25; downward or leftward
        // moves clamp to 0.
        lift = (dyUp / lockPx).coerceIn(0f, 1f)
        slide = (-dx / cancelPx).coerceIn(0f, 1f)
    }

    fun onReleaseLocked() {
        if (phase != RecordPhase.Holding) return
        phase = RecordPhase.Locked
        // The locked bar does not use lift or slide, so they are zeroed to keep the hint and label
        // from showing stale values.
        lift = 0f
        slide = 0f
    }

    /** A release before [HOLD_MS] was a tap: the take is dropped and the hint shown. */
    fun onRelease() {
        if (phase != RecordPhase.Holding) return
        // elapsedMs only moves in 50 ms steps, so a release counts as a tap unless at least four
        // ticks (200 ms) have passed.
        if (elapsedMs < HOLD_MS) {
            cancel()
            tooltip = true
        } else {
            // A release after 200 ms but before MIN_VOICE_MS still reaches send(), which discards
            // it with a "Hold longer" toast.
            send()
        }
    }

    fun onReleaseNotHeld() {
        // Only resets the phase; no recorder was started on this path, so there is nothing to
        // stop.
        phase = RecordPhase.Idle
    }

    fun togglePause() {
        if (!recording || atLimit) return
        // The recorder call and the flag flip together, so paused always mirrors the recorder's
        // own pause state.
        if (paused) recorder.resume() else recorder.pause()
        paused = !paused
    }

    fun cancel() {
        // The ticker is stopped before the recorder and the fields are cleared, so no late tick
        // can read a level or advance the clock on the reset state.
        ticker?.cancel()
        recorder.cancel()
        reset()
    }

    /** Drops a live take (the screen stops, a call starts). */
    fun interrupt() {
        if (recording) cancel()
    }

    fun send() {
        if (!recording) return
        ticker?.cancel()
        // elapsedMs, the waveform and viewOnce are captured before reset() and the viewOnce clear
        // wipe them.
        val ms = elapsedMs
        val wave = waveformOf(levels)
        val once = viewOnce
        // The recorder is always stopped and its files claimed first; the length check comes
        // after, so short takes are cleaned up through the draft.
        val draft = recorder.stop(ms, wave)
        reset()
        viewOnce = false
        if (draft == null) {
            toast("Couldn't save the recording.")
            return
        }
        if (ms < MIN_VOICE_MS) {
            // The draft is handed to its own discard instead of onDone, and the user is told to
            // hold longer.
            draft.discard()
            toast("Hold longer to record.")
            return
        }
        onDone(draft, once)
    }

    private fun reset() {
        phase = RecordPhase.Idle
        lift = 0f
        slide = 0f
        elapsedMs = 0L
        paused = false
        levels = emptyList()
    }
}

/** 100 levels (0..255) from the live 0..1 levels, for the sent note's waveform. */
private fun waveformOf(levels: List<Float>): ByteArray {
    if (levels.isEmpty()) return ByteArray(0)
    // Splits the levels into 100 buckets and keeps each bucket's peak. With 250 levels, bucket 0
    // covers indices 0..1; with 30 levels, buckets repeat single samples, as in bucket 0 = [0, 1)
    // and bucket 99 = [29, 30).
    return ByteArray(100) { i ->
        val from = i * levels.size / 100
        // Each bucket has at least one element, so subList is never empty even with fewer than 100
        // levels.
        val to = ((i + 1) * levels.size / 100).coerceAtLeast(from + 1).coerceAtMost(levels.size)
        val peak = levels.subList(from.coerceAtMost(levels.size - 1), to).maxOrNull() ?: 0f
        (peak.coerceIn(0f, 1f) * 255).toInt().toByte()
    }
}

/** A voice note take on the device microphone (AAC in MP4), in its own folder under the cache. */
class VoiceRecorder(private val context: Context) {
    /**
     * recorder, dir and file are all set by start() and cleared by stop() or cancel(), which makes
     * the other methods no-ops between takes.
     */
    private var recorder: MediaRecorder? = null
    private var dir: File? = null
    private var file: File? = null

    fun start(): Boolean = runCatching {
        // Each take gets its own directory named by System.nanoTime(), so the cleanup paths can
        // delete one take's folder as a whole.
        val d = File(context.cacheDir, "voice/${System.nanoTime()}").apply { mkdirs() }
        val f = File(d, "voice.m4a")
        val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
        // The fields are assigned before the recorder is configured, so if any setup call throws,
        // cancel() in getOrElse can release the recorder and delete the folder.
        dir = d
        file = f
        recorder = r
        // MediaRecorder requires this order: source, then format, then encoder and its settings,
        // then output file, prepare and start; a call out of order throws and takes the getOrElse
        // path.
        r.setAudioSource(MediaRecorder.AudioSource.MIC)
        r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        r.setAudioSamplingRate(44_100)
        r.setAudioEncodingBitRate(64_000)
        r.setOutputFile(f.path)
        r.prepare()
        r.start()
        true
    }.getOrElse {
        cancel()
        false
    }

    /** The loudest level since the last read, 0..1. */
    fun level(): Float = (runCatching { recorder?.maxAmplitude }.getOrNull() ?: 0) / 32_767f

    fun pause() {
        // Failures are swallowed, so a pause the recorder rejects leaves capture running.
        runCatching { recorder?.pause() }
    }

    fun resume() {
        runCatching { recorder?.resume() }
    }

    /** Ends the take; null when nothing usable was written. */
    fun stop(durationMs: Long, waveform: ByteArray): VoiceDraft? {
        // MediaRecorder.stop throws when nothing valid was recorded; that failure is what makes ok
        // false.
        val ok = runCatching { recorder?.stop() }.isSuccess
        release()
        val f = file
        val d = dir
        // The fields are cleared before returning, so a later cancel() cannot delete the folder
        // now owned by the returned draft.
        file = null
        dir = null
        if (!ok || f == null || d == null || !f.exists()) {
            // On failure the take's folder is removed here, because the fields no longer point at
            // it.
            d?.deleteRecursively()
            return null
        }
        return VoiceDraft(f, d, "audio/mp4", "voice.m4a", durationMs, waveform)
    }

    fun cancel() {
        // With no take in progress every step is a no-op, because recorder and dir are null; a
        // stop that throws is ignored, since the file is deleted anyway.
        runCatching { recorder?.stop() }
        release()
        dir?.deleteRecursively()
        dir = null
        file = null
    }

    private fun release() {
        runCatching { recorder?.release() }
        // Clearing the reference makes later level(), pause() and resume() calls do nothing.
        recorder = null
    }
}
