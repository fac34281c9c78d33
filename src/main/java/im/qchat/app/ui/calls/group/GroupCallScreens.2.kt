package im.qchat.app.ui.calls.group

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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.ui.calls.PulseRing
import im.qchat.app.ui.calls.RingButton
import im.qchat.app.ui.components.Avatar
import im.qchat.app.ui.components.QBackground
import im.qchat.app.ui.components.QIcon
import im.qchat.app.ui.components.QIcons
import im.qchat.app.ui.theme.Brand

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
    // System-bar insets are applied before the fixed padding, so the 96 dp top and 64 dp bottom
    // are added below and above the bars.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(start = 32.dp, top = 96.dp, end = 32.dp, bottom = 64.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Rings are drawn before the avatar so it stays on top of them.
        Box(contentAlignment = Alignment.Center) {
            // Pulsing rings only while the call is still ringing (no status yet)
            if (status == null) { PulseRing(128.dp, delayMs = 0); PulseRing(128.dp, delayMs = 800) }
            Avatar(groupName, size = 128.dp, rounded = true, photoUrl = photo)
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
        // The caller line is skipped when the caller is unknown or a status has replaced the
        // ringing state.
        if (status == null && callerName != null) {
            Text("$callerName is calling · $groupName", fontSize = 15.sp, lineHeight = 20.sp, color = Brand.text, textAlign = TextAlign.Center, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(6.dp))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            QIcon(QIcons.lock, tint = Brand.soft, size = 14.dp)
            // A non-null status replaces the encryption line, and the polite live region makes
            // accessibility services announce each status change without interrupting.
            Text(
                status ?: if (video) "Group video call · end-to-end encrypted" else "Group voice call · end-to-end encrypted",
                color = Brand.soft,
                fontSize = 14.sp,
                lineHeight = 20.sp,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            )
        }
        // This weighted spacer takes all leftover height, pinning the button row to the bottom
        // padding.
        Spacer(Modifier.weight(1f))
        // Join and Decline exist only while ringing; once a status is set the screen shows no
        // actions, so the caller must dismiss it some other way.
        if (status == null) Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceAround,
        ) {
            RingButton(QIcons.hangup, "Decline", Brand.danger, Color.White, Color(0x66F87171), onDecline)
            RingButton(if (video) QIcons.video else QIcons.calls, "Join", Brand.success, Color.Black, Color(0x7334D399), onJoin)
        }
    }
}
