package im.qchat.app.ui.calls.group

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import im.qchat.app.call.GroupCallUi
import im.qchat.app.ui.components.QIcon
import im.qchat.app.ui.components.QIconDef
import im.qchat.app.ui.components.QModal
import im.qchat.app.ui.theme.Brand

private val ControlSize = 85.dp

// weight+aspectRatio(1f): equal width, capped at ControlSize, kept square.
private fun RowScope.controlSize(): Modifier =
    Modifier
        .weight(1f, fill = false)
        .widthIn(max = ControlSize)
        .aspectRatio(1f)

/**
 * It can only be called inside a Row, since controlSize relies on weight.
 */
@Composable
private fun RowScope.ControlButton(
    icon: QIconDef,
    label: String,
    onClick: () -> Unit,
    active: Boolean = false,
) {
    // Clip comes before background and clickable so the fill and the touch ripple stay inside the
    // circle, and the label becomes the content description because the button shows only an icon.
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
    // When cap is zero or below, the count is shown alone; otherwise, for example, people 3 and
    // cap 8 read "In this call · 3 of 8".
    val sub = if (call.cap > 0) "In this call · ${call.people} of ${call.cap}" else "In this call · ${call.people}"
    QModal(open, sub, onClose) {
        ParticipantList(call, onPin)
    }
}
