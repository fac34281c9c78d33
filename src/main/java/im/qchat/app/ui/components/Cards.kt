/*
 * Draws a rounded card whose children stack in a column, filled with a translucent brand card
 * colour and outlined by a one-dp border. The border colour is picked on each composition from the
 * glow flag and a pressed state. That state comes from one remembered interaction source shared by
 * the press-scale and click modifiers. Scaling, clicking and button semantics are added only when
 * a click callback is given, and children inherit the brand text colour.
 */
package im.qchat.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import im.qchat.app.ui.theme.Brand

/** Card surface with hairline border, optional glow and optional click handling. */
@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    glow: Boolean = false,
    onClick: (() -> Unit)? = null,
    contentPadding: PaddingValues = PaddingValues(16.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    // One shape feeds qGlow, clip and border, so all three use the same 16dp corners.
    val shape = RoundedCornerShape(16.dp)
    // Remembered so the source survives recomposition, letting clickable's press events reach both
    // pressScale and the pressed state below.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // Example: a pressed clickable card with glow still gets the 0.5 alpha accent, because glow is
    // checked first; with no click callback the pressed branch is never taken.
    val border = when {
        glow -> Brand.accent.copy(alpha = 0.5f)
        onClick != null && pressed -> Brand.accent.copy(alpha = 0.4f)
        else -> Brand.line
    }
    // Scale and glow come before clip, so this clip does not cut them off; clickable passes a null
    // indication, so no ripple is drawn and press feedback comes from the border and scale;
    // padding comes last, so it insets only the content.
    Column(
        modifier = modifier
            .then(if (onClick != null) Modifier.pressScale(interaction, 0.99f) else Modifier)
            .qGlow(shape, enabled = glow)
            .clip(shape)
            .background(Brand.card.copy(alpha = 0.8f))
            .border(1.dp, border, shape)
            .then(
                if (onClick != null) Modifier.clickable(
                    interactionSource = interaction,
                    indication = null,
                    role = Role.Button,
                    onClick = onClick,
                ) else Modifier
            )
            .padding(contentPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) { CompositionLocalProvider(LocalContentColor provides Brand.text) { content() } }
}
