/*
 * Renders the group-call UI in Compose: a start sheet that chooses whether the call rings, an
 * incoming-call screen with Join and Decline, and the full in-call screen. GroupInCallScreen reads
 * one GroupCallUi snapshot on each recomposition and sends every user action to GroupCallControls.
 * Its own state is only a saveable layout override and the visibility flags of its three modals.
 * rememberGroupClock supplies nowMs, which feeds the elapsed timer and status line. Previews and
 * SheetsSample build their state with previewGroupCall and pass NoGroupCallControls.
 */
package im.qchat.app.ui.calls.group

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.call.AudioRoute
import im.qchat.app.call.CallTile
import im.qchat.app.call.GroupCallControls
import im.qchat.app.call.GroupCallCore
import im.qchat.app.call.GroupCallUi
import im.qchat.app.call.GroupPhase
import im.qchat.app.call.NoGroupCallControls
import im.qchat.app.call.RouteKind
import im.qchat.app.call.StartSheetText
import im.qchat.app.call.ViewMode
import im.qchat.app.call.callClock
import im.qchat.app.call.defaultViewMode
import im.qchat.app.call.groupCallStatus
import im.qchat.app.call.routeLabel
import im.qchat.app.call.routesNeedPicker
import im.qchat.app.call.startSheetText
import im.qchat.app.ui.calls.AudioOutputList
import im.qchat.app.ui.calls.PulseRing
import im.qchat.app.ui.calls.RingButton
import im.qchat.app.ui.calls.rememberCallPermissions
import im.qchat.app.ui.calls.routeIcon
import im.qchat.app.ui.components.Avatar
import im.qchat.app.ui.components.QBackground
import im.qchat.app.ui.components.QButton
import im.qchat.app.ui.components.QButtonKind
import im.qchat.app.ui.components.QButtonSize
import im.qchat.app.ui.components.QIcon
import im.qchat.app.ui.components.QIconDef
import im.qchat.app.ui.components.QIcons
import im.qchat.app.ui.components.QModal
import im.qchat.app.ui.components.glass
import im.qchat.app.ui.components.qGlow
import im.qchat.app.ui.theme.Brand
import im.qchat.app.ui.theme.QAppearance
import im.qchat.app.ui.theme.QChatTheme
import im.qchat.app.ui.theme.QPalettes
import im.qchat.app.ui.theme.qFont
import kotlinx.coroutines.delay

private val ControlSize = 44.dp

/**
 * Call options sheet.
 *
 * Each option decides **how** the call rings: the primary button starts the call with
 * [StartSheetText.ring], the optional quiet button starts it without ringing. The labels are
 * carried in [StartSheetText].
 */
@Composable
fun GroupCallStartSheet(
    open: Boolean,
    text: StartSheetText,
    onStart: (ring: Boolean) -> Unit,
    onClose: () -> Unit,
) {
    // SheetsSample renders StartSheetBody directly, without the modal, so the sheet's content is
    // kept in its own composable.
    QModal(open = open, title = text.title, onClose = onClose) {
        StartSheetBody(text, onStart)
    }
}

/**
 * Lays out the sheet body top to bottom: body text, optional cap line, encryption badge, then the
 * start buttons. The primary button forwards text.ring, so StartSheetText decides whether it
 * rings. The quiet button always passes false.
 */
@Composable
private fun StartSheetBody(text: StartSheetText, onStart: (ring: Boolean) -> Unit) {
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(text.body, color = Brand.text, fontSize = 14.sp, lineHeight = 20.sp)
        // A null capLine leaves the line out entirely, so no empty gap is left.
        text.capLine?.let {
            Text(it, color = Brand.dim, fontSize = 12.sp, lineHeight = 17.sp)
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            QIcon(QIcons.lock, tint = Brand.soft, size = 12.dp)
            Text(
                "End-to-end encrypted",
                color = Brand.soft,
                fontSize = 11.sp,
                lineHeight = 16.sp,
            )
        }
        Spacer(Modifier.height(4.dp))
        // This does not force ring = true. If text.ring is false, both buttons start the call
        // without ringing.
        QButton(text.primary, onClick = { onStart(text.ring) }, size = QButtonSize.Md, icon = QIcons.calls)
        // With no quiet label, only the primary button is shown.
        text.quiet?.let {
            QButton(it, onClick = { onStart(false) }, kind = QButtonKind.Ghost, size = QButtonSize.Md)
        }
    }
}

/**
 * A null status means the call is still ringing: the pulse rings, the caller line and the Join and
 * Decline buttons are shown. A non-null status, such as a joining message, replaces the subtitle
 * and hides the rings and both buttons.
 */
@Composable
fun GroupIncomingCallScreen(
    groupName: String,
    callerName: String?,
    video: Boolean,
    onJoin: () -> Unit,
    onDecline: () -> Unit,
    photo: String? = null,
    status: String? = null,
) = QBackground(Modifier, true) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(start = 32.dp, top = 96.dp, end = 32.dp, bottom = 64.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Box draws its children in order, so the pulse rings sit behind the avatar. The second
        // ring starts 800 ms later so the two pulses are staggered.
        Box(contentAlignment = Alignment.Center) {
            // Pulsing rings only while the call is still ringing (no status yet)
            if (status == null) { PulseRing(128.dp, delayMs = 0); PulseRing(128.dp, delayMs = 800) }
            Avatar(groupName, size = 128.dp, imagePath = photo)
        }
        Spacer(Modifier.height(32.dp))
        Text(
            groupName,
            fontSize = 30.sp,
            lineHeight = 36.sp,
            fontWeight = FontWeight.Light,
            color = Brand.text,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(8.dp))
        // The caller line needs both a ringing state and a known caller. A null callerName while
        // ringing shows only the group name and the subtitle.
        if (status == null && callerName != null) {
            Text("$callerName is calling · $groupName", fontSize = 15.sp, lineHeight = 20.sp, color = Brand.text, textAlign = TextAlign.Center, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(6.dp))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            QIcon(QIcons.lock, tint = Brand.soft, size = 14.dp)
            // Any status text replaces the voice or video subtitle. The polite live region has
            // TalkBack announce the change without interrupting speech.
            Text(
                status ?: if (video) "Group video call · end-to-end encrypted" else "Group voice call · end-to-end encrypted",
                color = Brand.soft,
                fontSize = 14.sp,
                lineHeight = 20.sp,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            )
        }
        // The weighted spacer takes all remaining height, which pushes the button row to the
        // bottom padding.
        Spacer(Modifier.weight(1f))
        // Once a status is set the row is not composed at all, so Join and Decline cannot be
        // tapped twice.
        if (status == null) Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceAround,
        ) {
            RingButton(QIcons.hangup, "Decline", Brand.danger, Color.White, Color(0x66F87171), onDecline)
            RingButton(if (video) QIcons.video else QIcons.calls, "Join", Brand.success, Color.Black, Color(0x7334D399), onJoin)
        }
    }
}

/**
 * The full-screen group-call UI: tiles, controls row, the participant sheet,
 * the E2E explainer and the audio picker.
 */
@Composable
fun GroupInCallScreen(
    call: GroupCallUi,
    controls: GroupCallControls,
    /** Renders one tile's video. */
    video: @Composable (CallTile, Modifier) -> Unit,
    onMinimise: (() -> Unit)? = null,
    nowMs: Long = rememberGroupClock(call),
) {
    // The context is used only for the Toast shown when camera permission is declined.
    val context = LocalContext.current
    val askCamera = rememberCallPermissions()
    // Null means no manual choice, so the layout follows the tile count. It is saveable, so a
    // choice made with the layout button survives configuration changes. After the first tap it
    // stays fixed and stops following the tile count.
    var mode by rememberSaveable { mutableStateOf<ViewMode?>(null) }
    // Recomputed on each recomposition, so until the user chooses, a change in tile count can
    // switch the default layout mid-call.
    val viewMode = mode ?: defaultViewMode(call.tiles.size)
    var showPeople by remember { mutableStateOf(false) }
    var showExplain by remember { mutableStateOf(false) }
    // Kept as a MutableState object rather than only a delegated var, because speakerToggleClick
    // must set it from outside this composable. showAudioPicker delegates to the same state.
    val audioPicker = remember { mutableStateOf(false) }
    var showAudioPicker by audioPicker

    // With connectedAt null, nowMs is subtracted from itself and the timer shows 0. Example:
    // connectedAt 1,000 and nowMs 66,500 give 65,500 ms, and integer division yields 65 seconds.
    val elapsedSec = ((nowMs - (call.connectedAt ?: nowMs)) / 1000).toInt()
    val timer = callClock(elapsedSec)
    // The status line combines phase, remote count, formatted timer and end reason. It is rebuilt
    // on each clock tick because nowMs changes.
    val status = groupCallStatus(call.phase, call.remotes.size, timer, call.call.endReason)
    val p = Brand.palette

    // The vertical gradient runs callTop at the top, callMid at half height and the palette
    // background at the bottom. It is drawn behind the whole screen, not just the tile area.
    Box(Modifier.fillMaxSize().drawBehind { drawRect(Brush.verticalGradient(0f to p.callTop, 0.5f to p.callMid, 1f to p.bg)) }) {
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
            // The top bar only flips local flags; it never calls controls itself.
            TopBar(call = call, status = status, onMinimise = onMinimise, onExplain = { showExplain = true }, onPeople = { showPeople = true })
            // Tile area
            Box(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 10.dp)) {
                // Tiles pin through controls. The second callback opens the participant sheet.
                GroupTiles(call.tiles, viewMode, call.pinned, call.activeSpeaker, nowMs, video, { controls.pin(it) }, { showPeople = true }, Modifier.fillMaxSize())
                // Local self-view PiP (speaker mode, camera on, peers present).
                val local = call.tiles.firstOrNull { it.local }
                // The self-view is shown only when all four conditions hold: speaker layout, a
                // local tile present, camera on and at least one remote. With no remotes it is
                // hidden even with the camera on. Tapping it flips the camera.
                if (viewMode == ViewMode.Speaker && local != null && call.cameraOn && call.remotes.isNotEmpty()) {
                    val shape = RoundedCornerShape(14.dp)
                    Box(
                        Modifier.align(Alignment.TopEnd).padding(8.dp).size(96.dp, 136.dp)
                            .qGlow(shape, Brand.glow, blur = 16.dp)
                            .clip(shape).border(1.dp, Brand.accent.copy(alpha = 0.6f), shape)
                            .clickable(role = Role.Button, onClick = controls::flipCamera)
                            .semantics { contentDescription = "Your camera. Switch camera" },
                    ) { GroupTile(local, video, Modifier.fillMaxSize()) }
                }
            }
            // Notes sits between the tile area and the control bar, so its pills take height from
            // the weighted tile area.
            Notes(call)
            // The camera and audio clicks go through helpers that handle the permission and picker
            // branches. The layout click flips from the effective mode, so the first tap picks the
            // opposite of the current default and sets the override.
            Controls(
                call = call, mode = viewMode,
                onToggleCamera = { cameraToggleClick(call, controls, askCamera, context) },
                onAudio = { speakerToggleClick(call, controls, audioPicker) },
                onPeople = { showPeople = true },
                onLayout = { mode = if (viewMode == ViewMode.Grid) ViewMode.Speaker else ViewMode.Grid },
                controls = controls,
            )
        }
    }

    // Pinning from the sheet also closes it, so the pinned tile is visible at once.
    ParticipantSheet(
        open = showPeople, call = call,
        onPin = { controls.pin(it); showPeople = false },
        onClose = { showPeople = false },
    )

    QModal(open = showExplain, title = "End-to-end encrypted", onClose = { showExplain = false }) {
        Text("The call server only forwards encrypted media. Only people in the call can see and hear it.", color = Brand.text, fontSize = 14.sp, lineHeight = 20.sp)
        Spacer(Modifier.height(16.dp))
        QButton("OK", onClick = { showExplain = false }, size = QButtonSize.Md)
    }
    QModal(open = showAudioPicker, title = "Audio output", onClose = { showAudioPicker = false }) {
        // The picker closes before the route is forwarded, so it is dismissed even if selectRoute
        // triggers a recomposition with new routes.
        AudioOutputList(routes = call.routes, active = call.route, onSelect = { route -> showAudioPicker = false; controls.selectRoute(route) })
    }
}

// --- Toggle helpers. ----

/**
 * Toggle the camera, gated behind runtime camera permission: turning it on may
 * prompt, so the gate runs whenever it isn't already on (`askCamera(true)`).
 * Turning it off needs no prompt. A declined grant leaves the camera off and
 * says why rather than failing silently.
 */
private fun cameraToggleClick(
    call: GroupCallUi,
    controls: GroupCallControls,
    askCamera: (reprompt: Boolean, done: (Boolean) -> Unit) -> Unit,
    context: Context,
) {
    // Turning the camera off skips the permission check entirely.
    if (call.cameraOn) {
        controls.setCamera(false)
    } else {
        // The true argument is the reprompt flag. The callback runs later with the grant result,
        // so setCamera(true) is only called after permission is granted.
        askCamera(true) { granted ->
            if (granted) controls.setCamera(true)
            else Toast.makeText(context, "Allow the camera to turn on video", Toast.LENGTH_LONG).show()
        }
    }
}

/**
 * Toggle speaker: switch straight between routes when no picker is needed,
 * otherwise present the route picker.
 */
private fun speakerToggleClick(
    call: GroupCallUi,
    controls: GroupCallControls,
    picker: MutableState<Boolean>,
) {
    // routesNeedPicker decides the branch. When it is true, setting the shared state opens the
    // picker modal in GroupInCallScreen. Otherwise the speaker is toggled directly, with no UI.
    if (routesNeedPicker(call.routes)) picker.value = true else controls.toggleSpeaker()
}

/** Ticks once a second while the call is live and returns the current time in milliseconds. */
@Composable
fun rememberGroupClock(call: GroupCallUi): Long {
    // The initial time is read once, on first composition. Later values come only from the effect
    // below.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on connectedAt and live, so a connect or a live change restarts the effect and
    // refreshes the time at once. When live is false the loop never runs and the clock freezes at
    // that value. The loop reads the call captured at launch; it ends when a change of live
    // cancels and restarts the effect.
    LaunchedEffect(call.connectedAt, call.live) {
        now.longValue = System.currentTimeMillis()
        while (call.live) {
            // Wait until the next whole second so ticks stay aligned to the wall clock.
            delay(1_000L - System.currentTimeMillis() % 1_000L)
            now.longValue = System.currentTimeMillis()
        }
    }
    // Reading longValue during composition subscribes the caller, so it recomposes on each tick.
    return now.longValue
}

/**
 * The bar holds an optional minimise button, the title with status and encryption link, and the
 * people-count pill. The weighted column takes the space between them.
 */
@Composable
private fun TopBar(
    call: GroupCallUi,
    status: String,
    onMinimise: (() -> Unit)?,
    onExplain: () -> Unit,
    onPeople: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Minimise is shown only when a handler is given and the call is live. Ringing or ended
        // calls cannot be minimised from here.
        if (onMinimise != null && call.live) {
            Box(
                Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(Brand.card.copy(alpha = 0.6f))
                    .clickable(role = Role.Button, onClick = onMinimise)
                    .semantics { contentDescription = "Minimise call" },
                contentAlignment = Alignment.Center,
            ) { QIcon(QIcons.back, Modifier.graphicsLayer { rotationZ = -90f }, 18.dp, Brand.soft) }
        }
        Column(Modifier.weight(1f)) {
            // A null or blank group name both fall back to the generic title.
            Text(
                call.groupName?.takeIf { it.isNotBlank() } ?: "Group call",
                color = Brand.text, fontSize = 17.sp, fontWeight = FontWeight.Light, lineHeight = 24.sp,
                overflow = TextOverflow.Ellipsis, maxLines = 1,
            )
            // The status uses full text colour only in the InCall phase; other phases use the
            // softer tint. The tnum font feature gives equal-width digits so the ticking timer
            // does not jitter.
            Text(
                status,
                // Announce status changes politely so they never interrupt.
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                color = if (call.phase == GroupPhase.InCall) Brand.text else Brand.soft,
                style = qFont(TextStyle(fontSize = 15.sp, fontFeatureSettings = "tnum", lineHeight = 20.sp)),
            )
            // Tapping the encryption row opens the explainer. indication = null removes the
            // ripple, and the remembered interaction source is kept across recompositions.
            Row(
                Modifier
                    .padding(top = 2.dp)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        role = Role.Button,
                        onClick = onExplain,
                    ),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                QIcon(QIcons.lock, Modifier, 11.dp, Brand.soft)
                Text("End-to-end encrypted", color = Brand.soft, fontSize = 11.sp, lineHeight = 16.sp)
            }
        }
        Row(
            Modifier
                .clip(CircleShape)
                .background(Brand.card.copy(alpha = 0.6f))
                .border(1.dp, Brand.line, CircleShape)
                .clickable(role = Role.Button, onClick = onPeople)
                .padding(horizontal = 12.dp, vertical = 8.dp)
                // The pill is graphics plus the count. Both are described together here so TalkBack
                // reads one sentence.
                .semantics { contentDescription = "${call.people} people in the call. Show everyone" },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            QIcon(QIcons.group, Modifier, 16.dp, Brand.soft)
            Text(call.people.toString(), color = Brand.text, fontSize = 13.sp, lineHeight = 18.sp)
        }
    }
}

// The call notes panel and a single note pill, the two composables that show
// the warnings and status lines during a group call.

@Composable
private fun Notes(call: GroupCallUi) {
    // Notes are added in a fixed order. The full note needs a known cap (above 0), the head count
    // at or above it, and a connected call. Example: cap 25, people 25, connected gives "This call
    // is full (25 people)". A cap of 0 never shows it.
    val notes = buildList {
        if (call.onOtherDevice)     add("You're also in this call on another device")
        if (call.poorConnection)    add("Poor connection")
        if (call.cap > 0 && call.people >= call.cap && call.connected) add("This call is full (${call.cap} people)")
    }
    // Warning styling is picked by comparing the text with "Poor connection". If the wording
    // changes in one place but not the other, that pill loses its warning colours.
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Persistent pills: other device, poor connection (warn), call full.
        notes.forEach { NotePill(it, warn = it == "Poor connection") }
        // Transient notice; fades and slides in and out. The last text is kept
        // so the pill still shows it while the exit animation runs.
        var lastShown by remember { mutableStateOf("") }
        // Set during composition whenever a notice exists. When the notice turns null, lastShown
        // keeps the old text so the exit animation still shows it. The initial empty string is
        // only used while the pill is hidden.
        call.notice?.let { lastShown = it }
        // The slide distance is half the pill's own height, both on enter and exit.
        AnimatedVisibility(
            visible = call.notice != null,
            enter = fadeIn() +
                slideInVertically { it / 2 },
            exit = fadeOut() +
                slideOutVertically { it / 2 },
        ) { NotePill(lastShown) }
    }
}

/**
 * The warn flag swaps the card background and line border for danger-tinted ones. Each pill is a
 * polite live region, so new notes are announced without interrupting.
 */
@Composable
private fun NotePill(text: String, warn: Boolean = false) {
    Text(
        text,
        modifier = Modifier.padding(horizontal = 24.dp).clip(CircleShape)
            .background(if (warn) Brand.danger.copy(0.18f) else Brand.card.copy(0.85f))
            .border(1.dp, if (warn) Brand.danger.copy(0.5f) else Brand.line, CircleShape)
            .padding(horizontal = 14.dp, vertical = 6.dp)
            .semantics { liveRegion = LiveRegionMode.Polite },
        color = Brand.text, fontSize = 12.sp, textAlign = TextAlign.Center, lineHeight = 17.sp,
    )
}

/**
 * The widest a single control can grow. On narrow rows the weight shrinks the controls below this.
 */
private val ControlMaxSize = 85.dp

// weight+aspectRatio(1f): equal width, capped at ControlMaxSize, kept square.
private fun RowScope.controlSize(): Modifier =
    Modifier
        .weight(1f, fill = false)
        .widthIn(max = ControlMaxSize)
        .aspectRatio(1f)

/**
 * Active buttons get an accent-tinted fill, accent border and softer icon tint. The label is used
 * only as the accessibility description, so no text is drawn.
 */
@Composable
private fun RowScope.ControlButton(
    icon: QIconDef,
    label: String,
    onClick: () -> Unit,
    active: Boolean = false,
) {
    Box(
        controlSize()
            .clip(CircleShape)
            .background(if (active) Brand.accent.copy(alpha = .25f) else Brand.card.copy(alpha = .7f))
            .border(1.dp, if (active) Brand.accent else Brand.line, CircleShape)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        QIcon(icon, size = 20.dp, tint = if (active) Brand.soft else Brand.text)
    }
}

/** Sheet listing the people in the call. */
@Composable
fun ParticipantSheet(
    open: Boolean,
    call: GroupCallUi,
    onPin: (String) -> Unit,
    onClose: () -> Unit,
) {
    // Example: cap 25 with 6 people gives "In this call · 6 of 25". With cap 0 the total is
    // omitted.
    val sub = if (call.cap > 0) "In this call · ${call.people} of ${call.cap}" else "In this call · ${call.people}"
    // The subtitle string is passed as the modal title.
    QModal(open, sub, onClose) {
        ParticipantList(call, onPin)
    }
}

/** Participant list: own tiles first, then the sorted remote tiles; tapping a remote, unblocked tile pins it. */
@Composable
private fun ParticipantList(call: GroupCallUi, onPin: (String) -> Unit) {
    // Local entries come from the tiles list, while remotes come from call.remotes. A tile marked
    // local shows up in the first group.
    val me = call.tiles.filter { it.local }
    // Booleans sort false first, so connected remotes (connecting = false) come before connecting
    // ones. The name is lowercased so case does not split the order. Example: a connecting "alice"
    // sorts after a connected "Bob".
    val remotes = call.remotes.sortedWith(
        // Own other devices first, then connected before connecting, then by name.
        compareBy<CallTile>({ if (it.myOtherDevice) 0 else 1 }, { it.connecting }).thenBy { it.name.lowercase() },
    )
    // The list is capped at 420 dp and scrolls inside the modal, so large calls do not push the
    // modal off screen.
    Column(
        modifier = Modifier
            .heightIn(max = 420.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        (me + remotes).forEach { t ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .then(
                        if (t.local || t.blocked) Modifier
                        else Modifier.clickable(role = Role.Button, onClickLabel = "Pin") { onPin(t.id) }
                    )
                    .padding(horizontal = 4.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Empty names become "?" so the avatar still has something to show.
                Avatar(
                    name = t.name.ifEmpty { "?" },
                    size = 36.dp,
                    // Blocked participants show no photo.
                    imagePath = if (t.blocked) null else t.photo,
                )
                Column(Modifier.weight(1f)) {
                    // "You" wins over "Connecting…", which wins over the name. A connecting remote
                    // shows no name until it connects.
                    Text(
                        if (t.local) "You" else if (t.connecting) "Connecting…" else t.name,
                        color = Brand.text, fontSize = 14.sp, lineHeight = 20.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    // Only one status line is shown: blocked beats other device, which beats
                    // pinned. So a blocked pinned tile reads only "Blocked".
                    val status = when {
                        t.blocked -> "Blocked"
                        t.myOtherDevice -> "on another device"
                        t.id == call.pinned -> "Pinned"
                        else -> null
                    }
                    status?.let {
                        Text(it, color = if (t.blocked) Brand.danger else Brand.dim, fontSize = 11.sp, lineHeight = 16.sp)
                    }
                }
                // Mic and camera icons are hidden for connecting or blocked entries. Muted mics
                // use the danger tint and cameras that are off use the dim tint.
                if (!t.connecting && !t.blocked) {
                    QIcon(
                        if (t.audio) QIcons.mic else QIcons.micOff, size = 16.dp,
                        tint = if (t.audio) Brand.soft else Brand.danger,
                    )
                    QIcon(
                        if (t.video) QIcons.video else QIcons.videoOff, size = 16.dp,
                        tint = if (t.video) Brand.soft else Brand.dim,
                    )
                }
            }
        }
    }
}

// Sample group call state for previews: `remotes` remote tiles followed by the local tile.
fun previewGroupCall(
    phase: GroupPhase = GroupPhase.InCall,
    remotes: Int = 3,
    video: Boolean = false,
): GroupCallUi {
    // Names cycle with i % names.size, so more than 18 remotes reuse names while keeping distinct
    // p-ids.
    val names = listOf("Alice","Bob","Chloé","Dmitri","Emeka","Fatima","Goran","Hana","Ivo","Jun","Kai","Lena","Mo","Nia","Oskar","Pia","Quinn","Rui")
    val tiles = buildList {
        // Per-remote pattern: video only on even indices when `video` is set, camera off when i %
        // 3 == 1, and only tile 0 speaks with rank 1. With 5 remotes, p0 and p2 get video,
        // while p1 and p4 have the camera off.
        for (i in 0 until remotes) add(
            CallTile("p$i", names[i % names.size], null, null, "a$i",
                video = video && i % 2 == 0 && i % 3 != 1,
                speaking = i == 0, lastSpokeMs = if (i == 0) 1L else 0L, joinOrder = i)
        )
        // The local tile is always appended last, with video on and local set. It is part of tiles
        // but is not counted in the remotes argument.
        add(CallTile("local",  "You", null, null, "me", video = true, local = true))
    }
    val core = GroupCallCore(phase, "00", "11", video)
    return GroupCallUi(
        core, "Climbing club", null, null, 0L, tiles, "p0", null, 25,
        routes = listOf(AudioRoute("1", RouteKind.Earpiece, ""), AudioRoute("2", RouteKind.Speaker, "")),
        route = AudioRoute("2", RouteKind.Speaker, ""),
    )
}

/**
 * Incoming previews use the ringing phase and pass no status, so the pulse rings and the Join and
 * Decline buttons appear.
 */
@Preview(widthDp = 380, heightDp = 820)
@Composable private fun GroupIncomingPreview() = QChatTheme(QAppearance()) { previewGroupCall(GroupPhase.Ringing, 4).let { GroupIncomingCallScreen(it.groupName, it.callerName, it.video, onJoin = {}, onDecline = {}) } }

@Preview(widthDp = 380, heightDp = 820, name = "Incoming · Glacier")
@Composable private fun GroupIncomingGlacierPreview() = QChatTheme(QAppearance(QPalettes.glacier)) { previewGroupCall(GroupPhase.Ringing, 5).let { GroupIncomingCallScreen(it.groupName, it.callerName, it.video, onJoin = {}, onDecline = {}) } }

/**
 * NoGroupCallControls and an empty video lambda give no-op controls, and tiles render without
 * video.
 */
@Preview(widthDp = 380, heightDp = 820)
@Composable private fun GroupInCallPreview() = QChatTheme(QAppearance()) { GroupInCallScreen(previewGroupCall(GroupPhase.InCall, 5, video = true), NoGroupCallControls, video = { _, _ -> }) }

@Preview(widthDp = 380, heightDp = 820, name = "In call · Glacier")
@Composable private fun GroupInCallGlacierPreview() = QChatTheme(QAppearance(QPalettes.glacier)) { GroupInCallScreen(previewGroupCall(GroupPhase.InCall, 7, video = false), NoGroupCallControls, video = { _, _ -> }) }

/**
 * With zero remotes only the local tile exists. The self-view stays hidden because remotes is
 * empty.
 */
@Preview(widthDp = 380, heightDp = 820)
@Composable private fun GroupWaitingPreview() = QChatTheme(QAppearance()) { GroupInCallScreen(previewGroupCall(GroupPhase.InCall, 0), NoGroupCallControls, video = { _, _ -> }) }

// Sample layout: two start sheets (free and pro) and a live participant list.
@Composable
private fun SheetsSample() {
    // Shows two start-sheet bodies built by startSheetText with different counts, video flags and
    // tiers, plus a participant list, each on a glass card.
    Column(
        Modifier.background(Brand.bg).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        Column(Modifier.glass(RoundedCornerShape(16.dp)).padding(20.dp)) {
            StartSheetBody(startSheetText(12, video = false, tier = "free"), onStart = { })
        }
        Column(Modifier.glass(RoundedCornerShape(16.dp)).padding(20.dp)) {
            StartSheetBody(startSheetText(140, video = true, tier = "pro"), onStart = { })
        }
        Column(Modifier.glass(RoundedCornerShape(16.dp)).padding(20.dp)) {
            val base = previewGroupCall(remotes = 4)
            // With 4 remotes, index 2 (p2) is muted and index 3 (p3) is marked local as "You".
            // ParticipantList then takes two local entries from tiles, and the untouched local
            // tile at index 4 stays last among them.
            val scenario = base.copy(
                tiles = base.tiles.mapIndexed { i, t ->
                    when (i) {
                        2 -> t.copy(audio = false)
                        3 -> t.copy(name = "You", local = true)
                        else -> t
                    }
                },
            )
            ParticipantList(scenario, onPin = { })
        }
    }
}

// Call control bar of the group call screen: the row of
// mute, camera, flip, audio output, people, layout and leave buttons.
@Composable
private fun Controls(
    call: GroupCallUi,
    mode: ViewMode,
    onToggleCamera: () -> Unit,
    onAudio: () -> Unit,
    onPeople: () -> Unit,
    onLayout: () -> Unit,
    controls: GroupCallControls,
) {
    val route = call.route
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 12.dp, top = 10.dp, end = 12.dp, bottom = 20.dp)
            .glass(RoundedCornerShape(24.dp))
            .padding(horizontal = 10.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The mute button is highlighted while the mic is muted, so "active" here means muted.
        ControlButton(
            if (call.micMuted) QIcons.micOff else QIcons.mic,
            if (call.micMuted) "Unmute" else "Mute",
            controls::toggleMute,
            call.micMuted,
        )
        ControlButton(
            if (call.cameraOn) QIcons.video else QIcons.videoOff,
            if (call.cameraOn) "Turn camera off" else "Turn camera on",
            onToggleCamera,
            call.cameraOn,
        )
        // The flip button exists only with the camera on. When it is off the row has one control
        // fewer and the weights spread the rest.
        if (call.cameraOn) {
            ControlButton(QIcons.flip, "Switch camera", controls::flipCamera)
        }
        // A null route is labelled "Phone" and is never highlighted.
        val outputLabel = route?.let { routeLabel(it) } ?: "Phone"
        // The button is active whenever a route is known and it is not the earpiece.
        ControlButton(
            routeIcon(route),
            "Audio output: $outputLabel",
            onAudio,
            route != null && route.kind != RouteKind.Earpiece,
        )
        ControlButton(QIcons.group, "People in the call", onPeople)
        ControlButton(
            if (mode == ViewMode.Grid) QIcons.spotlight else QIcons.grid,
            if (mode == ViewMode.Grid) "Speaker view" else "Grid view",
            onLayout,
        )
        // Sized like the other controls but always filled with the danger colour and a glow. It
        // calls leave directly, with no confirmation.
        Box(
            controlSize()
                .qGlow(CircleShape, Brand.danger.copy(alpha = 0.45f), blur = 16.dp)
                .clip(CircleShape)
                .background(Brand.danger)
                .clickable(role = Role.Button, onClick = controls::leave)
                .semantics { contentDescription = "Leave call" },
            contentAlignment = Alignment.Center,
        ) {
            QIcon(QIcons.hangup, size = 20.dp, tint = Color.White)
        }
    }
}
