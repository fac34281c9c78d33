package im.qchat.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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

// Row of reaction pills shown under a chat message; aligned to the end for own messages.
@Composable
fun ReactionPills(
        reactions: List<ReactionChip>,
        own: Boolean,
        onTap: (ReactionChip) -> Unit,
        modifier: Modifier = Modifier,
) {
        // An empty list emits nothing, so no top padding is reserved under the message.
        if (reactions.isEmpty()) return
        // fillMaxWidth gives the pills room to be packed toward the end for own messages. Without
        // it the row would wrap its content and alignment would have no effect.
        Row(
                modifier = modifier.fillMaxWidth().padding(start = 6.dp, end = 6.dp, top = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp, if (own) Alignment.End else Alignment.Start),
                verticalAlignment = Alignment.Top,
        ) {
                // Chips keep the caller's order; nothing here sorts or merges duplicates.
                reactions.forEach { chip ->
                        Row(
                                modifier =
                                        Modifier.clip(CircleShape)
                                                .background(
                                                        if (chip.mine) Brand.accent.copy(alpha = 0.22f)
                                                        else Brand.card.copy(alpha = 0.9f)
                                                )
                                                .border(
                                                        1.dp,
                                                        if (chip.mine) Brand.accent.copy(alpha = 0.6f)
                                                        else Brand.line,
                                                        CircleShape,
                                                )
                                                .clickable(role = Role.Button) { onTap(chip) }
                                                .padding(horizontal = 8.dp, vertical = 2.dp)
                                                .semantics {
                                                        // The spoken label always includes the count, even
                                                        // when the visible count is hidden. The removal hint
                                                        // is added only for the user's own chips.
                                                        contentDescription =
                                                                "${chip.emoji} ${chip.count}" +
                                                                        if (chip.mine) ", yours. Tap to remove" else ""
                                                },
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                        ) {
                                Text(chip.emoji, fontSize = 13.sp, lineHeight = 18.sp)
                                // The count is hidden only when it is 1 and the chip is mine,
                                // because the accent highlight already shows the sole reaction is
                                // the user's. A chip that is not mine with count 1 still shows
                                // "1".
                                if (chip.count > 1 || !chip.mine) {
                                        Text(
                                                "${chip.count}",
                                                color = if (chip.mine) Brand.soft else Brand.dim,
                                                fontSize = 11.sp,
                                                lineHeight = 16.sp,
                                                fontWeight = FontWeight.Medium,
                                        )
                                }
                        }
                }
        }
}
