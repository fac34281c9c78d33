package im.qchat.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.ui.theme.Brand
import kotlin.math.roundToInt

@Composable
fun AttachmentTile(
    fileName: String,
    size: String,
    modifier: Modifier = Modifier,
    progress: Float? = null,
    remote: Boolean = false,
    onOpen: (() -> Unit)? = null,
) {
    // Clamping to 0..1 before rounding keeps the label in 0..100. For example, 0.456 gives 46 and
    // 1.3 gives 100. A null progress hides both the percentage and the bar.
    val pct = progress?.let { (it.coerceIn(0f, 1f) * 100).roundToInt() }
    // This source is passed to clickable so the border can react to presses. The default press
    // feedback is turned off with indication = null.
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    val shape = RoundedCornerShape(12.dp)
    // widthIn caps the width first, so fillMaxWidth fills at most 256dp. With no onOpen the tile
    // is not clickable.
    Row(
        modifier = modifier.widthIn(max = 256.dp).fillMaxWidth().clip(shape)
            .background(Brand.inset)
            .border(1.dp, if (pressed) Brand.accent.copy(alpha = 0.4f) else Brand.line, shape)
            .clickable(src, indication = null, enabled = onOpen != null, role = Role.Button) { onOpen?.invoke() }
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(
            modifier = Modifier.size(40.dp).clip(RoundedCornerShape(8.dp)).background(Brand.accent.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center,
        ) { QIcon(if (remote) QIcons.download else QIcons.file, tint = Brand.soft) }
        Column(Modifier.weight(1f)) {
            Text(fileName, color = Brand.text, fontSize = 14.sp, lineHeight = 20.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                QIcon(QIcons.lock, size = 10.dp, tint = Brand.dim)
                // The weight pushes the percentage to the row's end.
                Text(size, color = Brand.dim, fontSize = 11.sp, lineHeight = 16.sp, modifier = Modifier.weight(1f), maxLines = 1)
                if (pct != null) Text("$pct%", color = Brand.soft, fontSize = 11.sp, lineHeight = 16.sp)
            }
            if (pct != null) {
                Box(Modifier.padding(top = 4.dp).fillMaxWidth().height(4.dp).clip(CircleShape).background(Brand.highlight.copy(alpha = 0.10f))) {
                    // The bar uses the rounded pct, so its fill always matches the label. For
                    // example, 46 fills 0.46 of the track.
                    Box(Modifier.fillMaxHeight().fillMaxWidth(pct / 100f).clip(CircleShape).background(Brand.accent))
                }
            }
        }
    }
}
