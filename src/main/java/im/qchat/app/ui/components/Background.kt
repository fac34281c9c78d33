package im.qchat.app.ui.components

import android.os.Build
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import im.qchat.app.ui.hex
import im.qchat.app.ui.settings.AppPrefs
import im.qchat.app.ui.theme.Brand
import im.qchat.app.ui.theme.QPalette
import im.qchat.app.ui.theme.Wallpaper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Random
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

// Crack traces for each corner, as polylines (x0, y0, x1, y1, …) in a 200×200 space.
private val CRACK_TL = listOf(
    floatArrayOf(0f, 20f, 42f, 44f, 60f, 88f, 52f, 130f),
    floatArrayOf(42f, 44f, 84f, 52f, 118f, 38f),
    floatArrayOf(84f, 52f, 96f, 86f, 88f, 120f),
    floatArrayOf(20f, 0f, 48f, 30f, 42f, 44f),
    floatArrayOf(60f, 88f, 92f, 100f, 120f, 92f),
    floatArrayOf(96f, 86f, 128f, 72f),
    floatArrayOf(0f, 64f, 28f, 70f, 42f, 44f),
    floatArrayOf(52f, 130f, 30f, 150f)
)
private val CRACK_TR = listOf(
    floatArrayOf(200f, 24f, 154f, 46f, 138f, 92f, 148f, 132f),
    floatArrayOf(154f, 46f, 112f, 58f, 82f, 44f),
    floatArrayOf(112f, 58f, 102f, 92f, 112f, 126f),
    floatArrayOf(176f, 0f, 150f, 32f, 154f, 46f),
    floatArrayOf(138f, 92f, 106f, 104f, 76f, 96f),
    floatArrayOf(102f, 92f, 70f, 80f),
    floatArrayOf(200f, 70f, 170f, 74f, 154f, 46f)
)
private val CRACK_BL = listOf(
    floatArrayOf(0f, 176f, 44f, 158f, 62f, 116f, 54f, 74f),
    floatArrayOf(44f, 158f, 86f, 150f, 116f, 164f),
    floatArrayOf(86f, 150f, 98f, 116f, 90f, 82f),
    floatArrayOf(24f, 200f, 50f, 172f, 44f, 158f),
    floatArrayOf(62f, 116f, 94f, 104f, 122f, 110f),
    floatArrayOf(98f, 116f, 130f, 128f),
    floatArrayOf(0f, 132f, 30f, 130f, 44f, 158f)
)
private val CRACK_BR = listOf(
    floatArrayOf(200f, 180f, 156f, 160f, 140f, 114f, 150f, 72f),
    floatArrayOf(156f, 160f, 114f, 150f, 84f, 166f),
    floatArrayOf(114f, 150f, 104f, 114f, 112f, 80f),
    floatArrayOf(180f, 200f, 152f, 174f, 156f, 160f),
    floatArrayOf(140f, 114f, 108f, 102f, 78f, 110f),
    floatArrayOf(104f, 114f, 72f, 126f),
    floatArrayOf(200f, 128f, 172f, 132f, 156f, 160f),
    floatArrayOf(150f, 72f, 168f, 48f)
)

/** The body backdrop, drawn straight from the palette — a flat fill, a top-down
 *  gradient from the deep tone, and an accent haze scaled by [QPalette.haze]. */
fun DrawScope.drawQBodyBackground(p: QPalette) {
    val w = size.width; val h = size.height
    drawRect(p.bg)
    // The deep tone at the top blends to bg by 40% of the height, and the rest stays flat.
    drawRect(Brush.verticalGradient(0f to p.deep, 0.4f to p.bg, 1f to p.bg, startY = 0f, endY = h))
    if (p.haze <= 0f) return      // no haze: skip the glows
    // The haze of 1 gives an accent alpha of 46/255 ≈ 0.18 and a soft alpha of 20/255 ≈ 0.08.
    ellipticalGlow(
        center = Offset(w * 0.5f, -0.1f * h), rx = 0.8f * w, ry = h * 0.5f,
        color = p.accent.copy(alpha = p.haze * 46 / 255f), stop = 0.6f
    )
    ellipticalGlow(
        center = Offset(0.85f * w, 0f), rx = w * 0.6f, ry = h * 0.4f,
        color = p.soft.copy(alpha = p.haze * 20 / 255f), stop = 0.55f
    )
}

/** Radial gradient around [center] with radius [ry], stretched horizontally so its
 *  radii become [rx] × [ry]; it fades to transparent at [stop]. */
private fun DrawScope.ellipticalGlow(
    center: Offset, rx: Float, ry: Float, color: Color, stop: Float
) {
    // This guard keeps the division by ry in sx from going infinite or negative. A zero-size area
    // draws nothing.
    if (rx <= 0f || ry <= 0f) return
    val brush = Brush.radialGradient(
        0f to color, stop to color.copy(alpha = 0f), center = center, radius = ry
    )
    // Scaling x by sx turns the circular gradient of radius ry into an ellipse of radii rx × ry.
    // For example, w = 1000 and h = 2000 give rx = 800, ry = 1000 and sx = 0.8.
    val sx = rx / ry
    val drawContext = drawContext
    val saved = drawContext.size
    drawContext.canvas.save()
    try {
        drawContext.transform.scale(scaleX = sx, scaleY = 1f, pivot = center)
        // Undo the horizontal scale about the pivot, so the rect covers exactly the
        // visible width once scaled.
        val left = center.x - center.x / sx
        // With the example numbers and center.x = 500, left = 500 − 625 = −125 and right = 500 +
        // 625 = 1125. The 1250-wide rect scales by 0.8 back to exactly the 1000 visible px.
        val right = center.x + (size.width - center.x) / sx
        drawRect(
            brush, topLeft = Offset(left, 0f), size = androidx.compose.ui.geometry.Size(right - left, size.height)
        )
    } finally {
        // This restore runs in finally, so the scale can't leak into later draws even if drawRect
        // throws. The size is put back with it.
        drawContext.canvas.restore()
        drawContext.size = saved
    }
}

/** Frost crack traces drawn in the four corners of the area. [opacity] dims the
 *  whole layer uniformly, so overlapping traces don't stack darker. */
@Composable
fun QCrackBg(
    modifier: Modifier = Modifier, opacity: Float = 0.15f, color: Color = Brand.soft
) {
    Canvas(
        modifier.fillMaxSize().clipToBounds().graphicsLayer { alpha = opacity }
    ) {
        // tile = 256dp maps the 200-unit trace space, so s = 1.28 dp per unit, e.g. 2.56 px at
        // density 2.
        val tile = 256.dp.toPx(); val overdraw = 16.dp.toPx()
        val s = tile / 200f
        // The stroke width equals s, so traces are one trace unit thick at any density.
        val stroke = Stroke(width = s, cap = StrokeCap.Round, join = StrokeJoin.Miter)
        fun DrawScope.cornerSet(ox: Float, oy: Float, lines: List<FloatArray>) {
            val path = Path()
            for (line in lines) {
                // Each polyline starts a new subpath. Shared endpoints make the branches meet
                // without closing shapes.
                path.moveTo(ox + line[0] * s, oy + line[1] * s)
                var x = 2
                // Each array must hold whole x,y pairs. An odd length would read past the end at x
                // + 1.
                while (x < line.size) {
                    path.lineTo(ox + line[x] * s, oy + line[x + 1] * s)
                    x += 2
                }
            }
            drawPath(path, color, style = stroke)
        }
        // Each corner set sits past the edges by the overdraw margin.
        cornerSet(-overdraw, -overdraw, CRACK_TL)                               // top-left
        // Each tile's far edge lands overdraw past the right edge, mirroring the left sets at
        // −overdraw. Traces that start on a tile edge therefore begin off-screen.
        cornerSet(size.width + overdraw - tile, -overdraw, CRACK_TR)            // top-right
        cornerSet(-overdraw, size.height + overdraw - tile, CRACK_BL)           // bottom-left
        cornerSet(
            size.width + overdraw - tile, size.height + overdraw - tile, CRACK_BR
        )
    }
}

@Composable
fun QBackground(
    modifier: Modifier = Modifier,
    crack: Boolean = false,
    crackOpacity: Float = 0.15f,
    content: @Composable () -> Unit
) {
    val p = Brand.palette
    Box(modifier.fillMaxSize().drawBehind { drawQBodyBackground(p) }) {
        // Cracks draw over the body background but under the content.
        if (crack) QCrackBg(opacity = crackOpacity)
        content()
    }
}

/** Screen template: the background with a full-size column inset by the system bars
 *  and the IME, padded 24dp horizontally and 16dp vertically. */
@Composable
fun QScreen(
    modifier: Modifier = Modifier,
    crack: Boolean = false,
    content: @Composable ColumnScope.() -> Unit
) {
    QBackground(modifier, crack = crack) {
        Column(
            Modifier.fillMaxSize()
                .statusBarsPadding().navigationBarsPadding().imePadding()
                .padding(horizontal = 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = content
        )
    }
}

/**
 * Renders the conversation's wallpaper behind [content]. When [peer] is non-null and
 * that chat has its own wallpaper, it wins; otherwise the global wallpaper applies.
 */
@Composable
fun ChatWallpaper(
    peer: ByteArray?, modifier: Modifier = Modifier, content: @Composable () -> Unit
) {
    val ctx = LocalContext.current
    val wp = AppPrefs.of(ctx).appearance
    val global by wp.wallpaper.collectAsState()
    val byChat by wp.chatWallpapers.collectAsState()
    // Hex key of the peer, recomputed only when [peer] changes.
    val keyHex = remember(peer) { peer?.let { it.hex() } }
    val own = keyHex?.let { byChat[it] }
    val effective = own ?: global
    // The photo is keyed by the peer only when the chat has its own wallpaper.
    val photoKey = if (keyHex == null || own != null) keyHex else null
    WallpaperBox(effective, photoKey, modifier, content)
}

/** Lays [content] over the rendered wallpaper [w], filling the available size. */
@Composable
fun WallpaperBox(
    w: Wallpaper, peerHex: String?, modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    Box(modifier.fillMaxSize()) {
        WallpaperLayer(w, peerHex, Modifier.matchParentSize())
        content()
    }
}

/**
 * Renders wallpaper [w] clipped to the bounds of [modifier], with its optional blur
 * (radius in dp, only on API 31+) and a black dim scrim that is not blurred.
 */
@Composable
fun WallpaperLayer(w: Wallpaper, peerHex: String?, modifier: Modifier = Modifier) {
    val p = Brand.palette
    // Modifier.blur has no effect below API 31, so older devices get no blur.
    val real = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
    val blurMod = if (w.blur > 0f && real) Modifier.blur(
        w.blur.dp, BlurredEdgeTreatment.Rectangle
    ) else Modifier
    // Clip to this box's bounds so the blurred layer doesn't bleed outside it.
    Box(modifier.clipToBounds()) {
        Box(Modifier.matchParentSize().then(blurMod)) {
            when (w.kind) {
                "pattern" -> {
                    // Accent-tinted motif at low alpha over the body background,
                    // a bit stronger in light mode.
                    val a = p.accent.copy(alpha = if (p.light) 0.18f else 0.14f)
                    Spacer(Modifier.matchParentSize().drawWithCache {
                        // Build the tiled path once per size and reuse it across frames.
                        val path = patternPath(w.value, size, density)
                        val strokePx = Stroke(
                            width = 1.dp.toPx(),
                            cap = StrokeCap.Round, join = StrokeJoin.Round
                        )
                        onDrawBehind {
                            drawQBodyBackground(p)   // grid sits over the app gradient
                            drawPath(path, a, style = strokePx)
                        }
                    })
                }

                "snow" -> {
                    ThemeGradient(p)
                    Snowfall(Modifier.matchParentSize(), p.soft)
                }

                "photo" -> {
                    PhotoWallpaper(peerHex, w.value, p)
                }

                "solid" -> {
                    val argb = remember(w.value) {
                        // The hex is parsed as a Long so values above 7FFFFFFF (alpha ≥ 0x80)
                        // don't overflow. toInt keeps the low 32 bits as ARGB, e.g. "FF112233"
                        // gives opaque 0x112233. The alpha byte must be given. An unparsable value
                        // falls back to the theme gradient.
                        w.value.toLongOrNull(16)?.let { Color(it.toInt()) }
                    }
                    if (argb != null) Spacer(
                        Modifier.matchParentSize().drawBehind { drawRect(argb) }
                    )
                    else ThemeGradient(p)
                }

                else -> {
                    ThemeGradient(p)
                }
            }
        }
        // Dim: a uniform black scrim on top, outside the blurred box.
        if (w.dim > 0f) {
            Spacer(Modifier.matchParentSize().drawBehind {
                drawRect(Color.Black.copy(alpha = w.dim))
            })
        }
    }
}

@Composable
private fun BoxScope.ThemeGradient(p: QPalette) {
    Spacer(Modifier.matchParentSize().drawBehind { drawQBodyBackground(p) })
}

/** Photo wallpaper, decoded off the main thread at up to the screen height. Falls
 *  back to the theme gradient while loading or when nothing could be decoded. */
@Composable
private fun BoxScope.PhotoWallpaper(keyHex: String?, version: String, p: QPalette) {
    val ctx = LocalContext.current
    // The decode target is the screen height in px for the current orientation.
    val px = with(LocalDensity.current) {
        LocalConfiguration.current.screenHeightDp.dp.roundToPx()
    }
    // version is only a restart key and is never passed to the decoder. Changing it forces a
    // re-decode of the same key.
    val bmp by produceState<ImageBitmap?>(
        null, keyHex, version
    ) { value = withContext(Dispatchers.IO) { loadWallpaperImage(ctx, keyHex, px) } }
    val b = bmp
    if (b == null) {
        ThemeGradient(p)
        return
    }
    // Crop keeps the photo's aspect, centered.
    Image(
        bitmap = b, contentDescription = null,
        modifier = Modifier.matchParentSize(),
        contentScale = ContentScale.Crop
    )
}

/**
 * Soft falling snow: small flakes drifting down and swaying slightly. The flake
 * params come from a fixed seed, so the layout is deterministic.
 */
@Composable
private fun Snowfall(modifier: Modifier, color: Color) {
    data class F(
        val x: Float, val y: Float, val s: Float, val phase: Float, val r: Float, val a: Float
    )
    val flakes = remember {
        val rnd = Random(7)
        /**
         * There are 42 flakes. Speed is 1–3, radius is 0.8–2.4 dp, alpha is 0.15–0.5, and x and y
         * are fractions of the size.
         */
        List(42) {
            F(
                rnd.nextFloat(), rnd.nextFloat(), 1f + rnd.nextInt(3),
                rnd.nextFloat(), 0.8f + rnd.nextFloat() * 1.6f,
                0.15f + rnd.nextFloat() * 0.35f
            )
        }
    }
    val inf = rememberInfiniteTransition(label = "snow")
    // One clock for fall and sway, cycled over 40s; speed scales per flake (1×, 2× or 3×).
    val t by inf.animateFloat(
        0f, 1f, infiniteRepeatable(tween(40000, easing = LinearEasing)), label = "snowT"
    )
    Spacer(modifier.drawBehind {
        val swayPx = 12.dp.toPx()
        for (f in flakes) {
            // Speeds are whole numbers (1, 2 or 3), so at t = 1 every flake is back at its start
            // and the restart is seamless. Range example: height 1000 px maps to −10…1010 px, so
            // flakes enter and leave off-screen. The 20 is in px, not dp.
            val y = ((f.y + t * f.s) % 1f) * (size.height + 20f) - 10f
            // t·s is whole at the end of the cycle, so the sway phase also matches across the
            // restart. Peak sway is ±12dp.
            val dx = sin((t * f.s + f.phase) * 2f * Math.PI.toFloat()) * swayPx
            drawCircle(
                color.copy(alpha = f.a), (f.r).dp.toPx(), Offset(f.x * size.width + dx, y)
            )
        }
    })
}

/** Builds the tiled motif path for pattern [id] over [size], in px. */
private fun patternPath(id: String, size: Size, density: Float): Path {
    val p = Path(); val d = density
    when (id) {
        "diamonds" -> {
            val g = 40 * d
            // The lines run at 45°, since dx = dy = height. Starting at −height lets lines that
            // enter from the left still cover the bottom-left. Spacing is 40dp.
            var x = -size.height
            while (x < size.width + size.height) {
                p.moveTo(x, 0f); p.lineTo(x + size.height, size.height)
                p.moveTo(x + size.height, 0f); p.lineTo(x, size.height)
                x += g
            }
        }

        "hex" -> {
            val r = 22 * d
            // These are pointy-top hexagons: the width is √3·r, rows step 1.5·r, and odd rows
            // shift half a width. At density 2, r = 44 px, w ≈ 76.2 px and the row step is 66 px.
            val w = sqrt(3f) * r
            var row = 0
            var cy = 0f
            // The loops run one cell past the edges so partial cells at the borders are drawn.
            while (cy < size.height + r) {
                var cx = if (row % 2 == 0) 0f else w / 2f
                while (cx < size.width + w) {
                    // Seven points with k = 6 equal to k = 0 close the outline. The π/6 offset
                    // puts vertices at 30°, 90° and so on.
                    for (k in 0 until 7) {
                        val a = Math.PI / 3 * k + Math.PI / 6
                        val x = cx + r * cos(a).toFloat()
                        val y = cy + r * sin(a).toFloat()
                        if (k == 0) p.moveTo(x, y) else p.lineTo(x, y)
                    }
                    cx += w
                }
                cy += 1.5f * r; row += 1
            }
        }

        "frost" -> {
            // A 200dp tile makes one trace unit one dp, so s equals the density.
            val tile = d * 200f          // the crack traces' coordinate space is 200
            val s = tile / 200f
            // Tiles alternate between plain and horizontally mirrored traces.
            fun fseg(col: Int, row: Int, mirror: Boolean, line: FloatArray) {
                fun fx(i: Int) = col * tile + (if (mirror) 200f - line[i] else line[i]) * s
                fun fy(i: Int) = row * tile + line[i + 1] * s
                p.moveTo(fx(0), fy(0)); var i = 2
                while (i < line.size) {
                    p.lineTo(fx(i), fy(i))
                    i += 2
                }
            }
            var pr = 0
            while (pr * tile < size.height) {
                var pc = 0
                while (pc * tile < size.width) {
                    // Mirroring alternates in a checkerboard, so neighbouring tiles don't repeat
                    // the same traces side by side.
                    val mirror = (pc + pr) % 2 == 1
                    // Only the top-left and bottom-right sets are used per tile. Mirroring makes x
                    // into 200 − x.
                    for (line in CRACK_TL + CRACK_BR) fseg(pc, pr, mirror, line)
                    pc += 1
                }
                pr += 1
            }
        }

        else -> {
            // Flakes sit on a 72dp triangular lattice, with rows 0.866·g (≈√3/2) apart and odd
            // rows shifted g/2. There are six arms of 9dp, each with two ±45° barbs at 60% of its
            // length, 0.35 arm long.
            val g = 72 * d; val pr = 9 * d
            var row = 0
            var cy = g / 2f
            while (cy < size.height + g) {
                var cx = if (row % 2 == 0) g / 2f else g
                while (cx < size.width + g) {
                    for (k in 0 until 6) {
                        val a = Math.PI / 3 * k
                        p.moveTo(cx, cy)
                        p.lineTo(cx + pr * cos(a).toFloat(), cy + pr * sin(a).toFloat())
                        val bx = cx + pr * 0.6f * cos(a).toFloat()
                        val by = cy + pr * 0.6f * sin(a).toFloat()
                        for (s in listOf(-1f, 1f)) {
                            val aa = a + s * (Math.PI / 4)
                            p.moveTo(bx, by)
                            p.lineTo(
                                bx + pr * 0.35f * cos(aa).toFloat(), by + pr * 0.35f * sin(aa).toFloat()
                            )
                        }
                    }
                    cx += g
                }
                cy += g * 0.866f; row += 1
            }
        }
    }
    return p
}
