package im.qchat.app.ui.calls.group

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.call.GroupCallUi
import im.qchat.app.call.GroupPhase
import im.qchat.app.ui.components.QIcon
import im.qchat.app.ui.components.QIcons
import im.qchat.app.ui.theme.Brand
import im.qchat.app.ui.theme.qFont

/**
 * Header for a group call with optional minimise, name, status, encryption note and people count.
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
        // The minimise button appears only when a callback is supplied and the call is live.
        // Otherwise nothing takes its place and the title starts at the left padding.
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
        // weight(1f) gives the title column all width left over, so the people pill stays at the
        // end and long names are cut short with an ellipsis instead of pushing it off screen.
        Column(Modifier.weight(1f)) {
            // A null or blank group name falls back to "Group call", so the title line is never
            // empty.
            Text(
                call.groupName?.takeIf { it.isNotBlank() } ?: "Group call",
                color = Brand.text, fontSize = 17.sp, fontWeight = FontWeight.Light, lineHeight = 24.sp,
                overflow = TextOverflow.Ellipsis, maxLines = 1,
            )
            // "tnum" selects tabular figures, so every digit takes the same width and changing
            // numbers in the status do not shift the line. The text is brighter only while the
            // phase is InCall.
            Text(
                status,
                // Announce status changes politely so they never interrupt.
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                color = if (call.phase == GroupPhase.InCall) Brand.text else Brand.soft,
                style = qFont(TextStyle(fontSize = 15.sp, fontFeatureSettings = "tnum", lineHeight = 20.sp)),
            )
            // indication = null removes the ripple on the encryption note, but the Button role
            // keeps it reachable as an action by accessibility services.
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
