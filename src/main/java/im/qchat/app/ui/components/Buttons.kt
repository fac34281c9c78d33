/*
 * Draws the app's rounded buttons in three kinds (Primary, Ghost, Danger) and a plain text link.
 * The slot-based QButton derives its background, border and content colors from the kind and the
 * current press state. The text overload fills that slot with an optional icon and a single-line
 * label. The spinner and dimmed look come from the loading and enabled flags, and loading also
 * blocks clicks.
 */
package im.qchat.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.ui.theme.Brand
import im.qchat.app.ui.theme.qFont

/**
 * 按钮 — 圆角 + 按压缩放 + 主按钮辉光。
 */
@Composable
fun QButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    kind: QButtonKind = QButtonKind.Primary,
    size: QButtonSize = QButtonSize.Md,
    enabled: Boolean = true,
    loading: Boolean = false,
    fullWidth: Boolean = false,
    content: @Composable RowScope.() -> Unit,
) {
    // The same interaction source goes to both clickable and pressScale, so one press state drives
    // the scaling and the pressed colors; remember keeps it across recompositions.
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    // Loading counts as inactive. Clicks are turned off and the whole button is drawn at alpha
    // 0.5, the same as when disabled.
    val active = enabled && !loading
    val shape = RoundedCornerShape(12.dp)

    // Ghost is transparent until pressed. Danger only raises its tint when pressed, for example
    // from alpha 0.15 to 0.25.
    val bg: Color = when (kind) {
        QButtonKind.Primary -> Brand.accent
        QButtonKind.Ghost -> if (pressed) Brand.accent.copy(alpha = 0.10f) else Color.Transparent
        QButtonKind.Danger -> Brand.danger.copy(alpha = if (pressed) 0.25f else 0.15f)
    }
    // Null means no border; the let step below skips the border modifier entirely for Primary.
    val borderColor: Color? = when (kind) {
        QButtonKind.Primary -> null
        QButtonKind.Ghost -> if (pressed) Brand.accent.copy(alpha = 0.5f) else Brand.line
        QButtonKind.Danger -> Brand.danger.copy(alpha = 0.4f)
    }
    val fg: Color = when (kind) {
        QButtonKind.Primary -> Brand.onAccent
        QButtonKind.Ghost -> Brand.soft
        QButtonKind.Danger -> Brand.danger
    }

    // clip comes before background so the fill follows the 12dp corners. Because indication =
    // null, the only press feedback is pressScale plus the pressed-dependent colors.
    Row(
        modifier = modifier
            .then(if (fullWidth) Modifier.fillMaxWidth() else Modifier)
            .height(size.height)
            .pressScale(src, pressedScale = 0.97f, alpha = if (active) 1f else 0.5f)
            .qGlow(shape, enabled = kind == QButtonKind.Primary)   // 仅主按钮辉光
            .clip(shape)
            .background(bg)
            .let { if (borderColor != null) it.border(1.dp, borderColor, shape) else it }
            .clickable(enabled = active, interactionSource = src, indication = null, role = Role.Button, onClick = onClick)
            .padding(horizontal = size.paddingH),
        horizontalArrangement = Arrangement.spacedBy(size.gap, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The content reads its color and text style from these locals, so a plain Text or icon in
        // the slot picks up fg without being passed it. Ghost text is Normal weight; the other
        // kinds are SemiBold.
        CompositionLocalProvider(
            LocalContentColor provides fg,
            LocalTextStyle provides qFont(TextStyle(
                color = fg,
                fontSize = size.fontSize,
                fontWeight = if (kind == QButtonKind.Ghost) FontWeight.Normal else FontWeight.SemiBold,
                lineHeight = size.lineHeight,
            )),
        ) {
            // The spinner is drawn ahead of the content, not in place of it. On Primary it uses
            // onAccent colors so it stays visible on the accent fill.
            if (loading) {
                if (kind == QButtonKind.Primary)
                    Spinner(size = size.spinner, trackColor = Brand.onAccent.copy(alpha = 0.3f), color = Brand.onAccent)
                else
                    Spinner(size = size.spinner)
            }
            content()
        }
    }
}

@Composable
fun QButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    kind: QButtonKind = QButtonKind.Primary,
    enabled: Boolean = true,
    loading: Boolean = false,
    size: QButtonSize = QButtonSize.Lg,
    fullWidth: Boolean = true,
    icon: QIconDef? = null,
) {
    // This overload defaults to Lg and full width, while the slot version defaults to Md and wraps
    // its content.
    QButton(
        onClick = onClick, modifier = modifier, kind = kind, size = size,
        enabled = enabled, loading = loading, fullWidth = fullWidth,
    ) {
        // The icon is left out while loading, so the spinner takes its place next to the label.
        if (icon != null && !loading) QIcon(icon, size = size.icon)
        Text(text, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** Ghost 文本链接样式。 */
@Composable
fun QTextLink(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // This uses the Material TextButton rather than QButton, so it has no pressScale, glow or kind
    // styling.
    TextButton(onClick = onClick, modifier = modifier) {
        Text(text, color = Brand.soft, fontSize = 14.sp)
    }
}
