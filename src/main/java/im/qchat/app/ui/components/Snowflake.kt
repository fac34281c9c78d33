/*
 * Draws a six-armed snowflake glyph inside a sized Spacer from a table of line segments that
 * describe one arm on a 24x24 grid. Each segment is rotated into all six arm positions, stroked
 * into an outline at its own width, and joined with a center dot through unionPaths before drawing
 * with optional glow. The geometry lives in a drawWithCache block, so it is rebuilt on resize and
 * reused between frames otherwise.
 */
package im.qchat.app.ui.components

import android.graphics.Path
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import im.qchat.app.ui.theme.Brand
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun Snowflake(
    size: Dp = 24.dp,
    color: Color = Brand.soft,
    modifier: Modifier = Modifier,
    glow: Boolean = false,
) {
    val glowColor = Brand.accent.copy(alpha = 0.80f)
    // Keyed on color, glow and glowColor, so any change to them builds a new cache block.
    val glyphSdf = remember(color, glow, glowColor) {
        val radius = 8.dp
        val image: CacheDrawScope.() -> DrawResult = {
                // The glyph is laid out on a 24x24 grid, scaled to fit and centered.
                val scale = this.size.minDimension / 24f
                val dx = (this.size.width - 24f * scale) / 2f
                val dy = (this.size.height - 24f * scale) / 2f
                val pieces = mutableListOf<Path>()
                // Six arms: each segment is rotated around the grid center in 60° steps.
                for (index in 0 until 6) {
                    // Example: index 1 gives 60°, cos 0.5, sin 0.866; the first segment's end
                    // point (12, 2.4) maps to x = 12 + 9.6 × 0.866 ≈ 20.31 and y = 12 - 9.6 × 0.5
                    // = 7.2.
                    val angle = Math.toRadians(60.0 * index)
                    val cosine = cos(angle).toFloat()
                    val sine = sin(angle).toFloat()
                    for (segment in ARM_SEGMENTS) {
                        // Each segment is stroked at its fifth value times scale, giving 6 × 5 =
                        // 30 outlines before the center dot is added.
                        pieces += Path().apply {
                            // Standard 2D rotation about the grid center: each point is shifted so
                            // (12, 12) is the origin, rotated by the arm angle, then shifted back
                            // before scaling.
                            moveTo(
                                (12f + (segment[0] - 12f) * cosine - (segment[1] - 12f) * sine).px(dx, scale),
                                (12f + (segment[0] - 12f) * sine + (segment[1] - 12f) * cosine).py(dy, scale),
                            )
                            lineTo(
                                (12f + (segment[2] - 12f) * cosine - (segment[3] - 12f) * sine).px(dx, scale),
                                (12f + (segment[2] - 12f) * sine + (segment[3] - 12f) * cosine).py(dy, scale),
                            )
                        }.let { strokeOutline(it, segment[4] * scale) }
                    }
                }
                pieces += Path().apply {
                    // The dot has a radius of 1.4 grid units, covering where the six main spokes
                    // meet at (12, 12).
                    addCircle(12f.px(dx, scale), 12f.py(dy, scale), 1.4f * scale, Path.Direction.CW)
                }
                val combined = unionPaths(pieces)
                onDrawBehind {
                    drawGlyph(combined, color, if (glow) glowColor else null, radius)
                }
            }
        return@remember image
    }
    Spacer(modifier.size(size).drawWithCache(glyphSdf))
}

/**
 * Same grid-to-pixel mapping as in QMark: offset plus value times scale.
 */
private fun Float.px(offset: Float, scale: Float): Float = offset + this * scale
private fun Float.py(offset: Float, scale: Float): Float = offset + this * scale

// Each entry: x1, y1, x2, y2, stroke width of one arm segment on the 24x24 grid.
private val ARM_SEGMENTS: List<FloatArray> = listOf(
    floatArrayOf(12f, 12f, 12f, 2.4f, 1.6f),
    floatArrayOf(12f, 4.8f, 10f, 3.1f, 1.2f),
    floatArrayOf(12f, 4.8f, 14f, 3.1f, 1.2f),
    floatArrayOf(12f, 8f, 10.3f, 6.7f, 1.2f),
    floatArrayOf(12f, 8f, 13.7f, 6.7f, 1.2f),
)
