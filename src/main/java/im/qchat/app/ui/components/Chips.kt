package im.qchat.app.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.qchat.app.ui.theme.Brand

/**
 * Indeterminate loading spinner.
 *
 * A 90° arc rotated continuously at 1s/revolution via an infinite transition,
 * on top of a faint full-circle track. Drawn behind a [Spacer], and exposed to
 * accessibility with the content description "Loading".
 */
@Composable
fun Spinner(
    size: Dp = 16.dp,
    modifier: Modifier = Modifier,
    color: Color = Brand.accent,
    trackColor: Color = color.copy(alpha = 0.25f),
    strokeWidth: Dp = 2.dp,
) {
    val transition = rememberInfiniteTransition(label = "spinner")
    // A linear 0→360 run with Restart loops without a visible jump, because 360° and 0° draw the
    // same frame.
    val angle by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "spin",
    )
    Spacer(
        modifier = modifier
            .size(size)
            .semantics { contentDescription = "Loading" }
            .drawBehind {
                // Keep the angle read inside this draw lambda so each animation frame only redraws
                // the spinner instead of recomposing it.
                val sw = strokeWidth.toPx()
                // Inset the circle by one stroke width because a stroke is centred on its path; at
                // 16dp with a 2dp stroke the diameter is 14dp, so the outer edge reaches exactly
                // 0..16dp. Using the shorter side keeps the shape a circle if the caller's
                // modifier makes the box non-square.
                val diameter = this.size.minDimension - sw
                val topLeft = Offset(sw / 2f, sw / 2f)
                val arcSize = Size(diameter, diameter)
                // faint full-circle track
                drawArc(
                    color = trackColor,
                    startAngle = 0f,
                    sweepAngle = 360f,
                    useCenter = false,
                    topLeft = topLeft,
                    size = arcSize,
                    style = Stroke(width = sw),
                )
                // rotating 90° arc on top
                rotate(degrees = angle, pivot = center) {
                    // Starting at -135° and sweeping 90° centres the arc on 12 o'clock (-90°) at
                    // rotation 0, since Compose measures 0° from 3 o'clock, going clockwise.
                    drawArc(
                        color = color,
                        startAngle = -135f,
                        sweepAngle = 90f,
                        useCenter = false,
                        topLeft = topLeft,
                        size = arcSize,
                        style = Stroke(width = sw),
                    )
                }
            },
    )
}

/**
 * Empty-state stat card.
 *
 * A glassy card with an icon, a label and a sublabel. [icon] is the glyph
 * composable; [accent] highlights the card with a stronger glow, an accent
 * icon tint and an accent border.
 *
 *  • column, 12dp x-pad, 14dp y-pad, 4dp row gap
 *  • bg card at .8 alpha; border 1dp; radius 16dp; glow 40dp spread
 *  • label: text color, centered, 12sp semibold
 *  • sublabel: accent color, centered, 10sp
 *
 * The sublabel is always rendered (a blank string yields a blank row).
 */
@Composable
fun StatChip(
    icon: @Composable () -> Unit,
    label: String,
    sublabel: String,
    modifier: Modifier = Modifier,
    accent: Boolean = false,
) {
    val shape = RoundedCornerShape(16.dp)
    val glow = Brand.glowSoft
    val border = if (accent) Brand.accent.copy(alpha = 0.5f) else Brand.line
    val iconColor = if (accent) Brand.accent else Brand.soft

    // Keep this modifier order. The glow goes before the clip so it isn't cut off, the background
    // and border share the same shape, and the padding comes last so the content sits inside the
    // border.
    Column(
        modifier = modifier
            .qGlow(shape = shape, color = glow, blur = 40.dp, enabled = accent)
            .clip(shape)
            .background(Brand.card.copy(alpha = 0.8f))
            .border(1.dp, border, shape)
            .padding(horizontal = 12.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // This 2dp bottom padding plus the 4dp column spacing puts 6dp between the icon and the
        // label.
        Box(modifier = Modifier.padding(bottom = 2.dp), contentAlignment = Alignment.TopStart) {
            // The icon inherits this tint through LocalContentColor; an icon that sets its own
            // color ignores it.
            CompositionLocalProvider(LocalContentColor provides iconColor) { icon() }
        }
        Text(
            text = label,
            color = Brand.text,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            lineHeight = 16.sp,
        )
        Text(
            text = sublabel,
            color = Brand.accent,
            fontSize = 10.sp,
            textAlign = TextAlign.Center,
            lineHeight = 15.sp,
        )
    }
}

/** [QIconDef] overload: renders via the Q icon atom. */
@Composable
fun StatChip(
    icon: QIconDef,
    label: String,
    sublabel: String,
    modifier: Modifier = Modifier,
    accent: Boolean = false,
) = StatChip(
    icon = { QIcon(icon) },
    label = label,
    sublabel = sublabel,
    modifier = modifier,
    accent = accent,
)

/**
 * "End-to-end encrypted" pill: a small capsule with a lock glyph and a
 * caption, both in the soft brand color.
 */
@Composable
fun LockPill(
    label: String = "End-to-end encrypted",
    modifier: Modifier = Modifier,
) {
    // On a wider-than-tall row, CircleShape gives fully rounded capsule ends.
    Row(
        modifier = modifier
            .clip(CircleShape)
            .background(Brand.card.copy(alpha = 0.7f))
            .border(1.dp, Brand.line, CircleShape)
            .padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        QIcon(QIcons.lock, size = 12.dp, tint = Brand.soft)
        Text(label, color = Brand.soft, fontSize = 11.sp, lineHeight = 16.sp)
    }
}

/**
 * Verified badge: a small green check seal, optionally followed by a
 * "Verified" caption.
 */
@Composable
fun VerifiedBadge(withLabel: Boolean = false, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.semantics { contentDescription = "Verified" },
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 11dp check sits centred inside a 16dp tinted disc, leaving a 2.5dp margin on each
        // side.
        Box(
            modifier = Modifier
                .size(16.dp)
                .background(Brand.success.copy(alpha = 0.15f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            QIcon(QIcons.check, size = 11.dp, tint = Brand.success, strokeWidth = 2.4f)
        }
        if (withLabel) {
            Text(
                "Verified",
                color = Brand.success,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 16.sp,
            )
        }
    }
}
