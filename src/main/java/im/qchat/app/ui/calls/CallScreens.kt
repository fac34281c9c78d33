/*
 * Stateless building blocks for the call screens, each drawn only from its parameters and
 * reporting taps through callbacks. IncomingCallScreen stacks two PulseRing animations behind the
 * avatar and puts two RingButton controls at the bottom. AudioOutputList draws one row per route,
 * using routeIcon and the route helpers from the call package. IncomingCallScreen picks its
 * ringing or ended layout from endedReason alone: null means still ringing, and any text means the
 * call is over, so the rings, the stranger warning and the buttons drop away.
 */
package im.qchat.app.ui.calls

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.call.AudioRoute
import im.qchat.app.call.RouteKind
import im.qchat.app.call.callClock
import im.qchat.app.call.routeLabel
import im.qchat.app.call.sortRoutes
import im.qchat.app.ui.components.Avatar
import im.qchat.app.ui.components.QBackground
import im.qchat.app.ui.components.QIcon
import im.qchat.app.ui.components.QIconDef
import im.qchat.app.ui.components.QIcons
import im.qchat.app.ui.components.qGlow
import im.qchat.app.ui.theme.Brand

/** Elapsed call time for [secs] seconds, as the group call clock shows it ("01:05", "1:02:05"). */
fun formatElapsed(secs: Int): String = callClock(secs)

/** The icon for an audio route; no route reads as the phone earpiece. */
fun routeIcon(route: AudioRoute?): QIconDef = when (route?.kind) {
    RouteKind.Speaker -> QIcons.speaker
    RouteKind.Bluetooth -> QIcons.bluetooth
    RouteKind.Wired -> QIcons.headphones
    // Earpiece, Other and a missing route all share the phone icon, so an unknown route kind looks
    // the same as no route.
    RouteKind.Earpiece, RouteKind.Other, null -> QIcons.phone
}

/** A ring that grows from the avatar and fades out, once every 1.6 s after [delayMs]. */
@Composable
fun PulseRing(size: Dp, delayMs: Int = 0, color: Color = Brand.accent) {
    // The transition runs as long as the ring is in composition and stops with it; nothing outside
    // drives it.
    val t = rememberInfiniteTransition(label = "pulse")
    // p climbs from 0 to 1 linearly over 1600 ms, then snaps back to 0 (Restart, not Reverse), so
    // each ring only ever grows. StartOffset holds the first cycle back by delayMs; at 800 ms a
    // ring stays half a cycle behind one started at 0.
    val p by t.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(1600, easing = LinearEasing), RepeatMode.Restart, StartOffset(delayMs)),
        label = "p",
    )
    // Over a cycle the scale runs from 1.0 to 1.6 and alpha from 0.5 to 0; at p = 0.5 the ring is
    // 1.3 times its size at alpha 0.25. The border comes after graphicsLayer, so it is drawn
    // inside the layer and scaled with it. The scaling changes drawing only, so the ring grows
    // past its layout box without moving the avatar.
    Box(
        Modifier.size(size)
            .graphicsLayer { scaleX = 1f + p * 0.6f; scaleY = 1f + p * 0.6f; alpha = (1f - p) * 0.5f }
            .border(2.dp, color, CircleShape),
    )
}

/** A large round answer/decline button with its label below. */
@Composable
fun RingButton(icon: QIconDef, label: String, color: Color, tint: Color, glow: Color, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // qGlow is applied before clip, and clip affects only later modifiers, so the glow is not
        // cut to the circle while the background and the click ripple are. The label also serves
        // as the button's contentDescription, in addition to the visible Text below.
        Box(
            Modifier.size(72.dp)
                .qGlow(CircleShape, glow, 24.dp)
                .clip(CircleShape)
                .background(color)
                .clickable(role = Role.Button, onClick = onClick)
                .semantics { contentDescription = label },
            contentAlignment = Alignment.Center,
        ) { QIcon(icon, size = 28.dp, tint = tint) }
        Text(label, color = Brand.text, fontSize = 14.sp, lineHeight = 20.sp)
    }
}

/** The audio outputs to pick from, headsets first; the [active] one is marked. */
@Composable
fun AudioOutputList(routes: List<AudioRoute>, active: AudioRoute?, onSelect: (AudioRoute) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Rows follow the order sortRoutes returns, not the order given in routes.
        sortRoutes(routes).forEach { r ->
            val on = r.id == active?.id
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                    .background(if (on) Brand.accent.copy(alpha = 0.15f) else Color.Transparent)
                    .clickable(role = Role.Button) { onSelect(r) }
                    .padding(horizontal = 12.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                QIcon(routeIcon(r), size = 20.dp, tint = if (on) Brand.accent else Brand.soft)
                Text(routeLabel(r), Modifier.weight(1f), color = Brand.text, fontSize = 15.sp, lineHeight = 20.sp)
                // Only the active row gets the trailing check, in addition to its tinted icon and
                // background.
                if (on) QIcon(QIcons.check, size = 18.dp, tint = Brand.accent)
            }
        }
    }
}

/** The 1:1 ring screen: caller, then Decline and Answer; once ended, the reason instead of the buttons. */
@Composable
fun IncomingCallScreen(
    name: String,
    video: Boolean,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
    photo: String? = null,
    stranger: Boolean = false,
    endedReason: String? = null,
) = QBackground(Modifier, true) {
    Column(
        Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()
            .padding(start = 32.dp, top = 96.dp, end = 32.dp, bottom = 64.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Later children draw on top, so the avatar covers the centre of the rings and only their
        // expanding part shows.
        Box(contentAlignment = Alignment.Center) {
            // 800 ms is half of the 1600 ms cycle, so one ring is always partway out while the
            // other restarts. Both rings stop once the call has ended.
            if (endedReason == null) { PulseRing(128.dp, delayMs = 0); PulseRing(128.dp, delayMs = 800) }
            Avatar(name, size = 128.dp, imagePath = photo)
        }
        Spacer(Modifier.height(32.dp))
        Text(
            name, fontSize = 30.sp, lineHeight = 36.sp, fontWeight = FontWeight.Light, color = Brand.text,
            textAlign = TextAlign.Center, maxLines = 2, overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(8.dp))
        // Someone not in the contacts: said before the call is answered.
        if (stranger && endedReason == null) {
            Text("Not in your contacts", color = Brand.danger, fontSize = 14.sp, lineHeight = 20.sp)
            Spacer(Modifier.height(6.dp))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            QIcon(QIcons.lock, tint = Brand.soft, size = 14.dp)
            // The ended reason replaces the encryption line in the same Text. The polite live
            // region makes screen readers announce that change without interrupting.
            Text(
                endedReason ?: if (video) "Video call · end-to-end encrypted" else "Voice call · end-to-end encrypted",
                color = Brand.soft, fontSize = 14.sp, lineHeight = 20.sp,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            )
        }
        // The weighted spacer takes all remaining height, which pushes the button row down to the
        // bottom padding.
        Spacer(Modifier.weight(1f))
        // Decline sits on the left and Answer on the right; no buttons show once endedReason is
        // set.
        if (endedReason == null) Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceAround) {
            RingButton(QIcons.hangup, "Decline", Brand.danger, Color.White, Color(0x66F87171), onDecline)
            // The Answer icon follows the kind of call being offered.
            RingButton(if (video) QIcons.video else QIcons.calls, "Answer", Brand.success, Color.Black, Color(0x7334D399), onAccept)
        }
    }
}
