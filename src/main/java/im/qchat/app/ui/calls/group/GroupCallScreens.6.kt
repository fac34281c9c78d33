package im.qchat.app.ui.calls.group

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.call.GroupCallUi
import im.qchat.app.ui.theme.Brand

// The call notes panel and a single note pill, the two composables that show
// the warnings and status lines during a group call.

@Composable
private fun Notes(call: GroupCallUi) {
    // The order of the adds sets the top-to-bottom order of the pills.
    val notes = buildList {
        if (call.onOtherDevice)     add("You're also in this call on another device")
        // This text must match the string compared in the pill loop, which picks the warn style by
        // equality; changing only one drops the red styling.
        if (call.poorConnection)    add("Poor connection")
        // A cap of zero or less shows no full note, since people >= 0 would otherwise always count
        // as full. With cap 8 and 8 people connected, this shows "This call is full (8 people)".
        if (call.cap > 0 && call.people >= call.cap && call.connected) add("This call is full (${call.cap} people)")
    }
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
        call.notice?.let { lastShown = it }
        // The slide offset is half the pill's height, so a 34 px pill enters from 17 px below.
        AnimatedVisibility(
            visible = call.notice != null,
            enter = fadeIn() +
                slideInVertically { it / 2 },
            exit = fadeOut() +
                slideOutVertically { it / 2 },
        ) { NotePill(lastShown) }
    }
}

@Composable
private fun NotePill(text: String, warn: Boolean = false) {
    // The polite live region lets screen readers announce new text without interrupting speech.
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
