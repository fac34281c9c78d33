package im.qchat.app.ui.calls.group

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import im.qchat.app.call.GroupCallControls
import im.qchat.app.call.GroupCallUi
import im.qchat.app.call.RouteKind
import im.qchat.app.call.ViewMode
import im.qchat.app.ui.calls.routeIcon
import im.qchat.app.ui.components.QIcon
import im.qchat.app.ui.components.QIcons
import im.qchat.app.ui.components.glass
import im.qchat.app.ui.components.qGlow
import im.qchat.app.ui.theme.Brand
import im.qchat.app.call.routeLabel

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
    // Reading the route once into a local lets the null check below smart-cast `route.kind` and
    // keeps the icon, label and active state on the same value.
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
        // The label names the action a tap performs, and the button is highlighted while muted.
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
        // The flip button exists only while the camera is on, so the row has one button fewer when
        // it is off and SpaceEvenly spreads the rest.
        if (call.cameraOn) {
            ControlButton(QIcons.flip, "Switch camera", controls::flipCamera)
        }
        val outputLabel = route?.let { routeLabel(it) } ?: "Phone"
        // The button shows as active only for a non-earpiece route. A null route is labelled
        // "Phone" but stays inactive, like the earpiece.
        ControlButton(
            routeIcon(route),
            "Audio output: $outputLabel",
            onAudio,
            route != null && route.kind != RouteKind.Earpiece,
        )
        ControlButton(QIcons.group, "People in the call", onPeople)
        // The icon and label name the mode a tap switches to, not the current one.
        ControlButton(
            if (mode == ViewMode.Grid) QIcons.spotlight else QIcons.grid,
            if (mode == ViewMode.Grid) "Speaker view" else "Grid view",
            onLayout,
        )
        // Clipping comes before the background and clickable, so the fill and press feedback stay
        // inside the circle.
        Box(
            Modifier
                .controlSize()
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
