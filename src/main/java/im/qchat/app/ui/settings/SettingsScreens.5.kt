package im.qchat.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import im.qchat.app.ui.components.qGlow
import im.qchat.app.ui.theme.Brand
import im.qchat.app.ui.theme.qFont

@Composable
private fun StatusBadge(status: String) {
    // Only an exact, case-sensitive "active" turns on the glow.
    val live = status == "active"
    // Any other status, including unexpected ones, falls back to the danger colour.
    val accent = when (status) {
        "active" -> Brand.accent; "grace" -> Brand.soft; else -> Brand.danger
    }
    // The clip comes before the background so the 15% fill follows the circle, and the padding
    // comes last so the text sits inside the border.
    Box(
        Modifier.qGlow(CircleShape, enabled = live).clip(CircleShape).background(accent.copy(0.15f))
            .border(1.dp, accent.copy(0.5f), CircleShape).padding(horizontal = 12.dp, vertical = 4.dp)
    ) {
        // Active and grace share the soft text colour, so only the accent tells them apart.
        Text(
            status.uppercase(), color = if (status == "active" || status == "grace") Brand.soft else Brand.danger,
            style = qFont(
                TextStyle(
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 0.3.em,
                    lineHeight = 15.sp
                )
            )
        )
    }
}
