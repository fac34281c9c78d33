package im.qchat.app.ui.calls.group

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.call.StartSheetText
import im.qchat.app.ui.components.QButton
import im.qchat.app.ui.components.QButtonKind
import im.qchat.app.ui.components.QButtonSize
import im.qchat.app.ui.components.QIcon
import im.qchat.app.ui.components.QIcons
import im.qchat.app.ui.components.QModal
import im.qchat.app.ui.theme.Brand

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
    QModal(open = open, title = text.title, onClose = onClose) {
        StartSheetBody(text, onStart)
    }
}

@Composable
private fun StartSheetBody(text: StartSheetText, onStart: (ring: Boolean) -> Unit) {
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(text.body, color = Brand.text, fontSize = 14.sp, lineHeight = 20.sp)
        // When capLine is null, no Text is emitted, so the 12dp spacing adds no empty gap.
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
        // Because of the column's 12dp spacing, this spacer leaves 12 + 4 + 12 = 28dp between the
        // encryption line and the primary button.
        Spacer(Modifier.height(4.dp))
        // The primary button forwards text.ring unchanged, so it starts a silent call whenever
        // ring is false; it does not always ring.
        QButton(text.primary, onClick = { onStart(text.ring) }, size = QButtonSize.Md, leading = QIcons.calls)
        // The quiet button is shown only when text.quiet is non-null.
        text.quiet?.let {
            // The quiet button always passes false, whatever text.ring holds.
            QButton(it, onClick = { onStart(false) }, kind = QButtonKind.Ghost, size = QButtonSize.Md)
        }
    }
}
