package im.qchat.app.ui.calls.group

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.call.CallTile
import im.qchat.app.call.GroupCallControls
import im.qchat.app.call.GroupCallUi
import im.qchat.app.call.ViewMode
import im.qchat.app.call.callClock
import im.qchat.app.call.defaultViewMode
import im.qchat.app.call.groupCallStatus
import im.qchat.app.ui.calls.AudioOutputList
import im.qchat.app.ui.calls.rememberCallPermissions
import im.qchat.app.ui.components.QButton
import im.qchat.app.ui.components.QButtonSize
import im.qchat.app.ui.components.QModal
import im.qchat.app.ui.components.qGlow
import im.qchat.app.ui.theme.Brand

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
    val context = LocalContext.current
    val askCamera = rememberCallPermissions()
    // Null means no user choice yet, so the layout follows defaultViewMode for the current tile
    // count. After the first toggle the explicit choice sticks, and rememberSaveable keeps it
    // across recreation.
    var mode by rememberSaveable { mutableStateOf<ViewMode?>(null) }
    val viewMode = mode ?: defaultViewMode(call.tiles.size)
    // These overlay flags use plain remember, so they reset to closed when the activity is
    // recreated, unlike the view mode.
    var showPeople by remember { mutableStateOf(false) }
    var showExplain by remember { mutableStateOf(false) }
    var showAudioPicker by remember { mutableStateOf(false) }

    // Before connectedAt is set the difference is zero, so the clock reads 0. Division truncates,
    // so connecting at 10_000 with nowMs 75_900 gives 65.
    val elapsedSec = ((nowMs - (call.connectedAt ?: nowMs)) / 1000).toInt()
    val timer = callClock(elapsedSec)
    val status = groupCallStatus(call.phase, call.remotes.size, timer, call.call.endReason)
    val p = Brand.palette

    Box(Modifier.fillMaxSize().drawBehind { drawRect(Brush.verticalGradient(0f to p.callTop, 0.5f to p.callMid, 1f to p.bg)) }) {
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
            TopBar(call = call, status = status, onMinimise = onMinimise, onExplain = { showExplain = true }, onParticipants = { showPeople = true })
            // Tile area
            Box(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 10.dp)) {
                GroupTiles(call.tiles, viewMode, call.pinned, call.activeSpeaker, nowMs, video, { controls.pin(it) }, { showPeople = true }, Modifier.fillMaxSize())
                // Local self-view PiP (speaker mode, camera on, peers present).
                val local = call.tiles.firstOrNull { it.local }
                // The self-view PiP appears only in speaker mode with the camera on and at least
                // one remote peer. In grid mode, or when alone, the local tile already shows in
                // the main area.
                if (viewMode == ViewMode.Speaker && local != null && call.cameraOn && call.remotes.isNotEmpty()) {
                    val shape = RoundedCornerShape(14.dp)
                    Box(
                        Modifier.align(Alignment.TopEnd).padding(8.dp).size(96.dp, 136.dp)
                            .qGlow(shape, Brand.glow, blur = 16.dp)
                            .clip(shape).border(1.dp, Brand.accent.copy(alpha = 0.6f), shape)
                            .clickable(role = Role.Button, onClick = controls::flipCamera)
                            .semantics { contentDescription = "Your camera. Switch camera" },
                    ) { GroupTile(local, video, Modifier.fillMaxSize(), isLocal = true) }
                }
            }
            Notes(call)
            // Toggling from a derived mode writes an explicit value, which stops later tile-count
            // changes from switching the layout.
            Controls(
                call = call, viewMode = viewMode,
                onCamera = { onCameraTapped(call, controls, askCamera, context) },
                onAudio = { onAudioTapped(call, controls, showAudioPicker = { showAudioPicker = true }) },
                onParticipants = { showPeople = true },
                onToggleView = { mode = if (viewMode == ViewMode.Grid) ViewMode.Speaker else ViewMode.Grid },
                controls = controls,
            )
        }
    }

    // Pinning from the sheet also closes it, so the pinned tile is visible straight away.
    ParticipantSheet(
        show = showPeople, call = call,
        onPin = { controls.pin(it); showPeople = false },
        onDismiss = { showPeople = false },
    )

    QModal(open = showExplain, title = "End-to-end encrypted", onClose = { showExplain = false }) {
        Text("The call server only forwards encrypted media. Only people in the call can see and hear it.", color = Brand.text, fontSize = 14.sp, lineHeight = 20.sp)
        Spacer(Modifier.height(16.dp))
        QButton("OK", onClick = { showExplain = false }, size = QButtonSize.Md)
    }
    QModal(open = showAudioPicker, title = "Audio output", onClose = { showAudioPicker = false }) {
        // The picker closes before the route change is requested.
        AudioOutputList(routes = call.routes, active = call.route, onSelect = { route -> showAudioPicker = false; controls.selectRoute(route) })
    }
}
