package im.qchat.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.ui.theme.Brand

/** Horizontal strip of quick-reaction emoji. The selected emoji is highlighted;
 *  tapping any emoji passes it to [onPick]. */
@Composable
fun ReactionBar(
    emoji: List<String>,
    selected: String?,
    onPick: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Clipping before the background keeps the fill inside the pill shape. The last padding insets
    // the emoji within the border.
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .clip(CircleShape)
                .background(Brand.surface)
                .border(1.dp, Brand.line, CircleShape)
                .padding(horizontal = 6.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        emoji.forEach { e ->
            val active = e == selected
            // The 1dp border is drawn in both states, transparent when inactive, so only its color
            // changes on selection.
            Box(
                modifier =
                    Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .background(if (active) Brand.accent.copy(alpha = 0.25f) else Color.Transparent)
                        .border(
                            1.dp,
                            if (active) Brand.accent.copy(alpha = 0.7f) else Color.Transparent,
                            CircleShape,
                        )
                        .clickable(role = Role.Button) { onPick(e) }
                        .semantics {
                            // Selected emoji are announced as "Remove", others as "React". onPick
                            // receives the same emoji either way, so the caller decides whether a
                            // tap adds or removes the reaction.
                            contentDescription = (if (active) "Remove " else "React ") + e
                        },
                contentAlignment = Alignment.Center,
            ) {
                Text(text = e, fontSize = 22.sp, lineHeight = 26.sp)
            }
        }
    }
}

/** "↪ Forwarded" label for forwarded messages. */
@Composable
fun ForwardedLabel(modifier: Modifier = Modifier) {
    Text(
        text = "↪ Forwarded",
        // Read aloud without the arrow symbol.
        modifier = modifier.padding(bottom = 4.dp).semantics { contentDescription = "Forwarded message" },
        color = Brand.dim,
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = 16.sp,
    )
}
