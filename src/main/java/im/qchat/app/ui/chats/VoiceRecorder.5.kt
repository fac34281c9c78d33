package im.qchat.app.ui.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.ui.components.QIcon
import im.qchat.app.ui.components.QIcons
import im.qchat.app.ui.components.qGlow
import im.qchat.app.ui.theme.Brand

/**
 * Recording bar shown while the capture is locked: REC dot, timer and live [LiveWaveform] on the
 * top row; delete, pause/resume, the optional view-once toggle and the send button below.
 * The card border turns accent-colored while "view once" is on.
 */
@Composable
fun LockedRecordingBar(state: VoiceRecordState, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(22.dp)
    // The hint is keyed to the current viewOnce value.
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
                // The waveform takes the width left over by the dot, the timer and the limit
                // label.
                LiveWaveform(state.levels, Modifier.weight(1f).height(26.dp))
                if (state.atLimit) {
                    // Shown only when the state reports the limit, in place of the pause control.
                    Text("15 min", color = Brand.dim, fontSize = 11.sp, lineHeight = 16.sp)
                }
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                RoundAction(VoiceIcons.trash, "Delete recording", Brand.danger, onClick = { state.cancel() })
                // While paused the button shows the mic icon to resume. Once the state reports the
                // limit, pause/resume is hidden and only delete and send remain.
                if (!state.atLimit) {
                    RoundAction(
                        if (state.paused) QIcons.mic else VoiceIcons.pause,
                        if (state.paused) "Resume recording" else "Pause recording",
                        onClick = { state.togglePause() },
                    )
                }
                // Takes the free width, pushing the view-once controls and send to the end.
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
                    // Shown only when the state allows view once. Flipping it writes straight to
                    // state.viewOnce, which also drives the border, the label and the send
                    // description.
                    ViewOnceToggle(state.viewOnce, { state.viewOnce = it })
                }
                // Compose applies clip only to modifiers after it, so qGlow, placed before the
                // clip, is not cut to the circle.
                Box(
                    Modifier
                        .size(44.dp)
                        .qGlow(CircleShape)
                        .clip(CircleShape)
                        .background(Brand.accent)
                        .clickable(role = Role.Button, onClick = { state.send() })
                        .semantics {
                            // The description follows viewOnce so screen readers announce a
                            // one-time send before it happens.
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
