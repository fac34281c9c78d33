/*
 * Draws a 1:1 call from a CallUi snapshot plus live state held by core().calls. The snapshot gives
 * the phase, flags and routes. The remote and local video tracks and the front-camera flag come
 * from separate flows collected here, so the video views follow them without a new snapshot.
 * Remote video fills the background when there is a track; otherwise the avatar shows. Every
 * control forwards to a calls method, except that the audio button may open the output picker and
 * turning the camera on first goes through the permission request.
 */
package im.qchat.app.ui.calls

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.call.CallPhase
import im.qchat.app.call.CallUi
import im.qchat.app.call.RouteKind
import im.qchat.app.call.routeLabel
import im.qchat.app.call.routesNeedPicker
import im.qchat.app.ui.components.Avatar
import im.qchat.app.ui.components.CallControls
import im.qchat.app.ui.components.QIcon
import im.qchat.app.ui.components.QIcons
import im.qchat.app.ui.components.QModal
import im.qchat.app.ui.core
import im.qchat.app.ui.theme.Brand

/** The 1:1 call screen: remote video or the avatar, the status and code, and the controls. */
@Composable
fun InCallScreen(c: CallUi, onMinimise: () -> Unit) {
    val calls = core().calls
    val context = LocalContext.current
    val ask = rememberCallPermissions()
    // Collected as Compose state, so a new track or a camera switch redraws the screen.
    val remote by calls.remoteVideo.collectAsState()
    val local by calls.localVideo.collectAsState()
    val front by calls.frontCamera.collectAsState()
    // Whether the audio output sheet is open. It is remembered, so it survives recomposition but
    // not leaving the screen.
    var picker by remember { mutableStateOf(false) }
    // now is later subtracted from connectedAt and divided by 1000 to get seconds, so both are in
    // milliseconds.
    val now = rememberCallClock(c)
    val p = Brand.palette
    Box(Modifier.fillMaxSize().drawBehind { drawRect(Brush.verticalGradient(0f to p.callTop, 0.5f to p.callMid, 1f to p.bg)) }) {
        // A local copy is needed because a delegated property cannot be smart-cast; after the null
        // check, rt can be used as non-null.
        val rt = remote
        // Remote video needs all three: the peer's video on, a track present, and a call that has
        // not ended.
        if (c.remoteVideo && rt != null && c.phase != CallPhase.Ended) {
            VideoView(rt, calls.eglBase, Modifier.fillMaxSize())
        }
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
            Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                // No minimise button once the call has ended.
                if (c.phase != CallPhase.Ended) Box(
                    Modifier.size(36.dp).clip(CircleShape).background(Brand.card.copy(alpha = 0.6f))
                        .clickable(role = Role.Button, onClick = onMinimise)
                        .semantics { contentDescription = "Minimise call" },
                    contentAlignment = Alignment.Center,
                ) { QIcon(QIcons.back, Modifier.graphicsLayer { rotationZ = -90f }, 18.dp, Brand.soft) }
            }
            Column(Modifier.fillMaxWidth().weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                // The avatar and its spacing show whenever remote video is not filling the screen.
                if (!(c.remoteVideo && rt != null)) {
                    Spacer(Modifier.height(48.dp))
                    Avatar(c.name, size = 112.dp, imagePath = c.photo)
                    Spacer(Modifier.height(24.dp))
                }
                Text(c.name, color = Brand.text, fontSize = 26.sp, lineHeight = 32.sp, fontWeight = FontWeight.Light, maxLines = 1, overflow = TextOverflow.Ellipsis)
                val status = when (c.phase) {
                    CallPhase.Calling -> "Calling…"
                    CallPhase.Incoming -> "Incoming call"
                    CallPhase.Connecting -> "Connecting…"
                    CallPhase.Reconnecting -> "Reconnecting…"
                    // Elapsed seconds since connecting: connectedAt 10_000 and now 75_000 give 65
                    // s, shown as "01:05". A null connectedAt falls back to now, which gives 0 s.
                    CallPhase.Connected -> formatElapsed(((now - (c.connectedAt ?: now)) / 1000).toInt())
                    CallPhase.Ended -> c.endReason ?: "Call ended"
                }
                // The polite live region lets screen readers announce status changes, such as from
                // Connecting to Reconnecting.
                Text(
                    status, color = Brand.soft, fontSize = 15.sp, lineHeight = 20.sp,
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                )
                // The verification code both sides compare, once the keys are agreed.
                c.sas?.let { Text(it.joinToString("  "), color = Brand.text, fontSize = 15.sp, lineHeight = 22.sp, modifier = Modifier.padding(top = 12.dp)) }
                // Optional notice text from the call state, shown below the status.
                c.notice?.let { Text(it, color = Brand.text, fontSize = 12.sp, lineHeight = 17.sp, modifier = Modifier.padding(top = 12.dp)) }
            }
            val lt = local
            // The self view needs both the camera flag and a local track. It sits at the end edge
            // in a fixed 96 by 136 dp rounded box.
            if (c.cameraOn && lt != null) Box(Modifier.align(Alignment.End).padding(12.dp).size(96.dp, 136.dp).clip(RoundedCornerShape(14.dp))) {
                // Mirrored only while the front camera is in use.
                VideoView(lt, calls.eglBase, Modifier.fillMaxSize(), mirror = front, overlay = true)
            }
            // The controls disappear once the call has ended, leaving the status line with the end
            // reason.
            if (c.phase != CallPhase.Ended) CallControls(
                Modifier.fillMaxWidth().padding(16.dp),
                muted = c.muted,
                audioIcon = routeIcon(c.route),
                audioLabel = c.route?.let { routeLabel(it) } ?: "Phone",
                audioActive = c.route != null && c.route.kind != RouteKind.Earpiece,
                videoOn = c.cameraOn,
                relayed = c.relayed,
                onToggleMute = calls::toggleMute,
                onAudio = { if (routesNeedPicker(c.routes)) picker = true else calls.toggleSpeaker() },
                onToggleVideo = {
                    if (c.cameraOn) calls.setCamera(false)
                    else ask(true) { ok ->
                        if (ok) calls.setCamera(true)
                        else Toast.makeText(context, "Allow the camera to turn on video", Toast.LENGTH_LONG).show()
                    }
                },
                onFlip = calls::flipCamera,
                onHangup = calls::hangup,
            )
        }
    }
    // Picking a route closes the sheet before selectRoute runs; closing the sheet any other way
    // changes nothing.
    QModal(picker, "Audio output", { picker = false }) {
        AudioOutputList(c.routes, c.route) { r -> picker = false; calls.selectRoute(r) }
    }
}
