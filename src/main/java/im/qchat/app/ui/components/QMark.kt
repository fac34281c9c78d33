/*
 * Draws a scalable glyph from vector paths inside a sized Spacer: a ring, a diagonal tail and a
 * small dot are outlined and joined through unionPaths, and a tilted oval outline sits behind them
 * in a fainter copy of the color. The path geometry is built in a drawWithCache block, so it is
 * rebuilt when the drawing size changes and reused between frames otherwise.
 */
package im.qchat.app.ui.components

import android.graphics.Matrix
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

@Composable
fun QMark(
    size: Dp = 24.dp,
    color: Color = Brand.soft,
    modifier: Modifier = Modifier,
    glow: Boolean = false,
) {
    val glowColor = Brand.accent.copy(alpha = 0.80f)
    // Keyed on color, glow and glowColor, so changing any of them produces a new cache block and
    // new paths; size is not a key because drawWithCache already rebuilds on resize.
    val glyphSdf = remember(color, glow, glowColor) {
        val radius = 8.dp
        val image: CacheDrawScope.() -> DrawResult = {
                // The glyph is laid out on a 256x256 grid, scaled to fit and centered.
                val scale = this.size.minDimension / 256f
                val dx = (this.size.width - 256f * scale) / 2f
                val dy = (this.size.height - 256f * scale) / 2f
                val ring = Path().apply {
                    // Example: in a 48x32 px box, scale is 32/256 = 0.125 and dx is (48 - 32)/2 =
                    // 8, so the ring center lands at x = 8 + 122 × 0.125 = 23.25 px with radius
                    // 9.25 px.
                    addCircle(122f.px(dx, scale), 122f.py(dy, scale), 74f * scale, Path.Direction.CW)
                }
                val tail = Path().apply {
                    moveTo(136f.px(dx, scale), 140f.py(dy, scale))
                    lineTo(200f.px(dx, scale), 206f.py(dy, scale))
                }
                val spark = Path().apply {
                    addCircle(208f.px(dx, scale), 66f.py(dy, scale), 13f * scale, Path.Direction.CW)
                }
                val q = unionPaths(
                    listOf(
                        strokeOutline(ring, 26f * scale),
                        strokeOutline(tail, 30f * scale),
                        spark,
                    )
                )
                val beltOval = Path().apply {
                    addOval(18f.px(dx, scale), 84f.py(dy, scale), 226f.px(dx, scale), 160f.py(dy, scale), Path.Direction.CW)
                }
                val matrix = Matrix().apply {
                    // The oval's center is also (122, 122), so rotating by -32° about the ring
                    // center tilts the belt in place and keeps it concentric with the ring.
                    setRotate(-32f, 122f.px(dx, scale), 122f.py(dy, scale))
                }
                beltOval.transform(matrix)
                val belt = strokeOutline(beltOval, 7f * scale)
                val beltColor = color.copy(alpha = color.alpha * 0.55f)
                onDrawBehind {
                    // The belt is drawn first so the Q paints over it, always without glow.
                    drawGlyph(belt, beltColor, null, radius)
                    drawGlyph(q, color, if (glow) glowColor else null, radius)
                }
            }
        return@remember image
    }
    Spacer(modifier.size(size).drawWithCache(glyphSdf))
}

/**
 * px and py are the same mapping from grid units to pixels, offset plus value times scale.
 */
private fun Float.px(offset: Float, scale: Float): Float = offset + this * scale
private fun Float.py(offset: Float, scale: Float): Float = offset + this * scale
