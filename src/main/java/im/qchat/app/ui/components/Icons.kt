/*
 * Builds SVG path-data strings for circles and rounded rectangles, packages path data into icon
 * definitions, and draws those definitions as round-capped strokes in a Compose component. circle
 * and rect assemble their strings through formatFloat, while p and icon wrap strings into IconPart
 * and QIconDef with optional stroke widths. QIcon sizes a Spacer and adds image semantics only
 * when a description is given. Inside drawWithCache it maps the 24-unit coordinate space onto the
 * pixel size, resolving each part's stroke width from the part, then the call argument, then the
 * icon default.
 */
package im.qchat.app.ui.components

import android.graphics.Matrix
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Whole values print without a fraction, so 12f gives "12" and 1.5f gives "1.5", keeping the path
 * strings short.
 */
private fun formatFloat(v: Float): String =
    if (v == v.toInt().toFloat()) v.toInt().toString() else v.toString()

/** 为 [cx],[cy] 处半径 [r] 的圆生成 SVG path data（两段半弧）。 */
internal fun circle(cx: Float, cy: Float, r: Float): String {
    val l = formatFloat(cx - r); val c = formatFloat(cy); val rr = formatFloat(r)
    val right = formatFloat(cx + r)
    // Two half-arcs are needed because an SVG arc whose start and end points coincide draws
    // nothing; for cx=12, cy=12, r=3 this yields "M9 12 A3 3 0 1 0 15 12 A3 3 0 1 0 9 12 Z".
    return "M$l $c A$rr $rr 0 1 0 $right $c A$rr $rr 0 1 0 $l $c Z"
}

/** Emit a rounded rect as path data with fixed corner radius. */
internal fun rect(x: Float, y: Float, w: Float, h: Float, rx: Float): String {
    val r = formatFloat(rx)
    // The path starts just right of the top-left corner and runs clockwise through four edges and
    // four sweep-1 arcs, using rx for both radii; x=2, y=4, w=20, h=16, rx=2 begins "M4 4 H20 A2 2
    // 0 0 1 22 6 V18".
    return "M${formatFloat(x + rx)} ${formatFloat(y)} H${formatFloat(x + w - rx)} " +
        "A$r $r 0 0 1 ${formatFloat(x + w)} ${formatFloat(y + rx)} " +
        "V${formatFloat(y + h - rx)} " +
        "A$r $r 0 0 1 ${formatFloat(x + w - rx)} ${formatFloat(y + h)} " +
        "H${formatFloat(x + rx)} " +
        "A$r $r 0 0 1 ${formatFloat(x)} ${formatFloat(y + h - rx)} " +
        "V${formatFloat(y + rx)} " +
        "A$r $r 0 0 1 ${formatFloat(x + rx)} ${formatFloat(y)} Z"
}

/** 构造可覆盖主笔画宽度的 [IconPart]。 */
internal fun p(d: String, strokeWidth: Float? = null): IconPart =
    IconPart(d, strokeWidth)

/**
 * The 1.6 default is in 24-unit viewBox space, so it grows with the drawn size.
 */
internal fun icon(
    name: String,
    vararg parts: IconPart,
    strokeWidth: Float = 1.6f,
): QIconDef = QIconDef(name, parts.toList(), strokeWidth)

/**
 * The icon component. Draws the icon as strokes in a single Canvas pass, scaling from the 24×24
 * viewBox to the pixel size via a draw transform — equivalent to SVG `viewBox + scale`.
 *
 * @param strokeWidth overrides the icon's default stroke width.
 * @param glow when non-null, draws the glyph with a glow in that color.
 */
@Composable
fun QIcon(
    icon: QIconDef,
    modifier: Modifier = Modifier,
    size: Dp = 20.dp,
    tint: Color = LocalContentColor.current,
    strokeWidth: Float? = null,
    glow: Color? = null,
    glowBlur: Dp = 8.dp,
    contentDescription: String? = null,
) {
    // Without a description, no semantics are added, so the icon carries neither a label nor the
    // Image role.
    val sem = if (contentDescription != null) {
        Modifier.semantics {
            this.contentDescription = contentDescription
            role = Role.Image
        }
    } else Modifier

    Spacer(
        modifier = modifier
            .size(size)
            .then(sem)
            .drawWithCache {
                // minDimension keeps a non-square box from stretching the glyph; a 40px box gives
                // s ≈ 1.667.
                val s = this.size.minDimension / 24f
                if (glow != null) {
                    val glyph = unionPaths(icon.parts.map { ip ->
                        val src = ip.path.asAndroidPath()
                        // Copying keeps the transform from altering the path held by ip.path,
                        // which the other branch draws directly.
                        val scaled = android.graphics.Path(src).apply {
                            transform(Matrix().apply { setScale(s, s) })
                        }
                        // The path is already scaled here, so the stroke width is multiplied by s
                        // by hand.
                        strokeOutline(scaled, (ip.strokeWidth ?: strokeWidth ?: icon.defaultStrokeWidth) * s)
                    })
                    onDrawBehind { drawGlyph(glyph, tint, glow, glowBlur) }
                } else {
                    onDrawBehind {
                        // Scaling about the origin also scales stroke widths, so 1.6 units at s=2
                        // draws 3.2px.
                        withTransform({
                            scale(s, s, pivot = Offset.Zero)
                        }) {
                            for (ip in icon.parts) {
                                val lineWidth = ip.strokeWidth ?: strokeWidth ?: icon.defaultStrokeWidth
                                drawPath(
                                    ip.path,
                                    color = tint,
                                    style = Stroke(
                                        width = lineWidth,
                                        cap = StrokeCap.Round,
                                        join = StrokeJoin.Round,
                                    ),
                                )
                            }
                        }
                    }
                }
            }
    )
}
