package im.qchat.app.ui.components

import android.graphics.Paint as AndroidPaint
import android.graphics.Path as AndroidPath
import android.os.Build
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import im.qchat.app.ui.theme.Brand

/** API 28+ for the blur-behind shadow. Below this, glows degrade to no glow (handled in [qGlow]). */
val glowSupported: Boolean get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P

/** CSS blur radius → Android shadow-layer radius (clamped to at least 0.5). */
fun cssBlurToShadowRadius(blurPx: Float): Float =
    ((blurPx / 2f - 0.5f) / 0.57735f).coerceAtLeast(0.5f)

/**
 * Neon colored glow that hugs the drawn shape. Draws a blurred shadow of [shape] *behind*
 * the composable, with the shape interior clipped out, so only the outside blur shows.
 * Because it's computed from the size/shape at draw time it follows the composable's bounds.
 * On pre-28 it silently applies no glow.
 */
@Composable
fun Modifier.qGlow(shape: Shape = RectangleShape, color: Color = Brand.glow, blur: Dp = 20.dp, enabled: Boolean = true): Modifier {
    // When disabled or below API 28, the modifier is returned unchanged, so nothing is drawn or
    // cached.
    if (!enabled || !glowSupported) return this
    return this.drawWithCache {
        // The outline is rebuilt only when drawWithCache invalidates, such as on a size change, so
        // it tracks the current bounds.
        val clipPath = Path().apply { addOutline(shape.createOutline(size, layoutDirection, this@drawWithCache)) }
        val paint = androidx.compose.ui.graphics.Paint().apply {
            asFrameworkPaint().apply {
                isAntiAlias = true
                // Fill color 0 is fully transparent, so the path itself paints nothing.
                this.color = 0 // alpha 0 — only the shadow is drawn
                // Blur goes from dp to px at draw time. At density 1, 20.dp gives (20/2 -
                // 0.5)/0.57735 ≈ 16.45 as the shadow radius.
                setShadowLayer(cssBlurToShadowRadius(blur.toPx()), 0f, 0f, color.toArgb())
            }
        }
        onDrawBehind {
            drawIntoCanvas { canvas ->
                canvas.save()
                // The Difference clip removes the shadow inside the shape, so translucent content
                // never shows glow underneath.
                canvas.clipPath(clipPath, ClipOp.Difference) // draw the shadow, not the fill
                canvas.drawPath(clipPath, paint)
                // Restoring drops the clip so later behind-content draws are not clipped.
                canvas.restore()
            }
        }
    }
}

/** Press feedback for cell/card buttons: scale the content on press. */
fun Modifier.pressScale(source: InteractionSource, pressedScale: Float = 0.97f, alpha: Float = 1f): Modifier =
    composed {
        val pressed by source.collectIsPressedAsState()
        val scale by animateFloatAsState(if (pressed) pressedScale else 1f, animationSpec = tween(150), label = "pressScale")
        graphicsLayer {
            scaleX = scale; scaleY = scale; this.alpha = alpha
            // ModulateAlpha applies alpha to each draw without an offscreen buffer, so overlapping
            // children can show through one another.
            compositingStrategy = CompositingStrategy.ModulateAlpha
        }
    }

/** Simple opacity (ModulateAlpha). Returns the modifier unchanged when fully opaque. */
fun Modifier.qAlpha(alpha: Float): Modifier =
    if (alpha >= 1f) this else graphicsLayer {
        this.alpha = alpha
        compositingStrategy = CompositingStrategy.ModulateAlpha
    }

/** Glass chrome: translucent panel clipped to [shape] with a hairline border. */
@Composable
fun Modifier.glass(shape: Shape = RectangleShape): Modifier =
    this.clip(shape)
        .background(Brand.surface.copy(alpha = 0.80f))
        .border(1.dp, Brand.line, shape)

/** Expand a path into the outline of its stroked line. */
internal fun strokeOutline(
    src: AndroidPath,
    width: Float,
    cap: AndroidPaint.Cap = AndroidPaint.Cap.ROUND,
    join: AndroidPaint.Join = AndroidPaint.Join.ROUND,
): AndroidPath {
    val p = AndroidPaint().apply {
        style = AndroidPaint.Style.STROKE
        strokeWidth = width
        strokeCap = cap
        strokeJoin = join
    }
    val out = AndroidPath()
    p.getFillPath(src, out)
    return out
}

/** Union a list of paths into one so an overlapping glyph (e.g. a curve over a circle) fills as a single silhouette. */
internal fun unionPaths(paths: List<AndroidPath>): AndroidPath {
    val u = AndroidPath()
    // An empty list yields an empty path. The first union into the empty path yields that path.
    for (p in paths) u.op(p, AndroidPath.Op.UNION)
    return u
}

/**
 * Draws a glyph [path] as a solid fill in [color]. When [glow] is set and glows are supported
 * (API 28+), a blurred [glow]-colored shadow of radius derived from [blur] is drawn with it.
 */
fun DrawScope.drawGlyph(path: AndroidPath, color: Color, glow: Color?, blur: Dp) {
    val paint = AndroidPaint(AndroidPaint.ANTI_ALIAS_FLAG).apply {
        style = AndroidPaint.Style.FILL
        this.color = color.toArgb()
        // Below API 28, or when glow is null, the glyph is still filled, just without a shadow.
        if (glow != null && glowSupported) {
            setShadowLayer(cssBlurToShadowRadius(blur.toPx()), 0f, 0f, glow.toArgb())
        }
    }
    drawIntoCanvas { it.nativeCanvas.drawPath(path, paint) }
}
