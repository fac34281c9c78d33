package im.qchat.app.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.coerceIn
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.unit.sp
import im.qchat.app.QChatApp
import im.qchat.app.data.TierDefaults
import im.qchat.app.ui.theme.Brand
import im.qchat.app.ui.theme.QAppearance
import im.qchat.app.ui.theme.QChatTheme
import im.qchat.app.ui.theme.QPalettes
import im.qchat.core.TierStyle
import java.util.Locale
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/** Number of rounded points on the rosette outline. */
private const val LOBES = 12

/** Tier id used for the official-account mark. */
internal const val OFFICIAL_TIER = "official:"

/**
 * Overrides the id -> [TierStyle] catalogue for a subtree. When null, [tierCatalog] falls back to the
 * app's tier styles.
 */
internal val LocalTierCatalog = compositionLocalOf<Map<String, TierStyle>?> { null }

/** The rosette outline as a shape, used for the seal's glow. */
private val RosetteShape = GenericShape { size, _ -> addPath(rosettePath(size)) }

/** Official-account mark: a sky-blue seal with a check. */
internal val OfficialLook =
    TierLook(
        tier = OFFICIAL_TIER,
        label = "Official",
        color = Color(0xFF0EA5E9),
        color2 = null,
        glyph = TierGlyph.Check,
        showLabel = true,
    )

/** The default catalogue plus a few extra tiers, for previews. */
private val PreviewCatalog: Map<String, TierStyle> =
    TierDefaults.byTier +
        listOf(
            TierStyle("ruby", "Ruby", "#F43F5E", "#FB7185", "diamond", true, true, 40),
            TierStyle("spark", "Spark", "#22C55E", null, "bolt", true, true, 50),
            TierStyle("guard", "Guardian", "#64748B", "#0EA5E9", "shield", true, true, 60),
            TierStyle("fan", "Fan", "#EC4899", null, "heart", false, true, 70),
            TierStyle("blaze", "Blaze", "#F97316", "#EF4444", "flame", true, true, 80),
        ).associateBy { it.tier }

/** Parse a `#RRGGBB`/`#AARRGGBB` hex colour into a Compose [Color], or null when it is absent/invalid. */
fun parseTierColor(hex: String?): Color? {
    val h = hex?.trim()?.removePrefix("#") ?: return null
    // The length is checked before parsing, so only 6- or 8-digit forms reach the parse.
    if (h.length != 6 && h.length != 8) return null
    val v = h.toLongOrNull(16) ?: return null
    // Six digits get full opacity OR'd in, so "#0EA5E9" becomes 0xFF0EA5E9. Eight digits keep
    // their own alpha byte.
    return if (h.length == 6) Color(0xFF000000 or v) else Color(v)
}

/**
 * Resolve [tier] against [catalog]. Blank and "free" tiers get no badge; a tier missing from the catalogue
 * gets a plain check labelled with its capitalised id.
 */
fun tierLook(tier: String?, catalog: Map<String, TierStyle>): TierLook? {
    // Ids are trimmed and lowercased with Locale.ROOT, so " Gold" and "gold" resolve alike.
    // Catalogue keys must be lowercase to match.
    val id = tier?.trim()?.lowercase(Locale.ROOT)?.takeIf { it.isNotEmpty() && it != "free" } ?: return null
    val style =
        catalog[id]
            ?: return TierLook(
                tier = id,
                label = id.replaceFirstChar { it.uppercase(Locale.ROOT) },
                color = null,
                color2 = null,
                glyph = TierGlyph.Check,
                showLabel = true,
            )
    // A catalogued tier with badge off shows nothing, unlike an unknown one.
    if (!style.badge) return null
    val color = parseTierColor(style.color)
    val label = style.label.ifBlank { id.replaceFirstChar { it.uppercase(Locale.ROOT) } }
    return TierLook(
        tier = id,
        label = label,
        color = color,
        color2 = if (color != null) parseTierColor(style.color2) else null,
        glyph = TierGlyph.of(style.glyph),
        showLabel = style.showLabel,
    )
}

@Composable
fun tierCatalog(): Map<String, TierStyle> {
    LocalTierCatalog.current?.let { return it }
    // Outside the app's own context, such as in previews, the built-in defaults are used.
    val app = LocalContext.current.applicationContext as? QChatApp ?: return TierDefaults.byTier
    // collectAsState recomposes callers whenever the app's tier styles change.
    return app.core.tiers.styles.collectAsState().value
}

@Composable
fun rememberTierLook(tier: String?): TierLook? {
    val catalog = tierCatalog()
    // Keyed on the catalogue too, so a style update re-resolves the look.
    return remember(tier, catalog) { tierLook(tier, catalog) }
}

/** The [LOBES]-pointed rosette outline every seal is cut to, centred in [size]. */
fun rosettePath(size: Size): Path {
    val cx = size.width / 2f
    val cy = size.height / 2f
    val r = min(size.width, size.height) / 2f
    // The dips reach 84% of the outer radius. Example: size 16 gives r=8 and inr=6.72.
    val inr = r * 0.84f
    val steps = 192
    val path = Path()
    // The range is inclusive: s=192 lands back on the start angle, so the outline ends on its
    // first point.
    for (s in 0..steps) {
        // The angle starts at the top (-π/2) and runs clockwise on screen.
        val a = 2.0 * Math.PI * s / steps - Math.PI / 2
        // The radius swings between the inner and outer circle to form the rounded points.
        val m = sqrt(abs(cos(LOBES * (a + Math.PI / 2) / 2))).toFloat()
        val rad = inr + (r - inr) * m
        val x = cx + rad * cos(a).toFloat()
        val y = cy + rad * sin(a).toFloat()
        if (s == 0) {
            path.moveTo(x, y)
        } else {
            path.lineTo(x, y)
        }
    }
    path.close()
    return path
}

/** White glyph paths in a 24-unit frame. The check is an open stroke; the other glyphs are filled shapes. */
fun glyphPath(g: TierGlyph): Path =
    Path().apply {
        when (g) {
            TierGlyph.Check -> {
                moveTo(6.5f, 12.5f)
                lineTo(10.3f, 16.2f)
                lineTo(17.5f, 8.3f)
            }
            TierGlyph.Star -> {
                // Ten points alternate the outer 8.2 and inner 3.5 radii, 36° apart. They are
                // centred slightly low at y=12.8 to balance the star optically.
                for (i in 0 until 10) {
                    val r = if (i % 2 == 0) 8.2f else 3.5f
                    val a = -Math.PI / 2 + i * Math.PI / 5
                    val x = 12f + r * cos(a).toFloat()
                    val y = 12.8f + r * sin(a).toFloat()
                    if (i == 0) moveTo(x, y) else lineTo(x, y)
                }
                close()
            }
            TierGlyph.Crown -> {
                moveTo(4.5f, 17f); lineTo(4f, 8f); lineTo(8.6f, 11.6f); lineTo(12f, 5.5f)
                lineTo(15.4f, 11.6f); lineTo(20f, 8f); lineTo(19.5f, 17f); close()
                // A second subpath draws the crown's base bar.
                moveTo(5f, 18.3f); lineTo(19f, 18.3f); lineTo(19f, 19.8f); lineTo(5f, 19.8f); close()
            }
            TierGlyph.Diamond -> {
                moveTo(8f, 5.5f); lineTo(16f, 5.5f); lineTo(20f, 10.2f)
                lineTo(12f, 19.5f); lineTo(4f, 10.2f); close()
            }
            TierGlyph.Bolt -> {
                moveTo(13.5f, 3f); lineTo(5.5f, 13.5f); lineTo(11f, 13.5f)
                lineTo(10f, 21f); lineTo(18.5f, 10f); lineTo(13f, 10f); close()
            }
            TierGlyph.Shield -> {
                moveTo(12f, 3.5f); lineTo(19f, 6.3f); lineTo(19f, 11.2f)
                cubicTo(19f, 15.4f, 16.1f, 18.8f, 12f, 20.5f)
                cubicTo(7.9f, 18.8f, 5f, 15.4f, 5f, 11.2f)
                lineTo(5f, 6.3f); close()
            }
            TierGlyph.Heart -> {
                moveTo(12f, 19.5f)
                cubicTo(5.5f, 15f, 3.5f, 11.8f, 3.5f, 9f)
                cubicTo(3.5f, 6.5f, 5.4f, 4.7f, 7.7f, 4.7f)
                cubicTo(9.5f, 4.7f, 11f, 5.7f, 12f, 7.2f)
                cubicTo(13f, 5.7f, 14.5f, 4.7f, 16.3f, 4.7f)
                cubicTo(18.6f, 4.7f, 20.5f, 6.5f, 20.5f, 9f)
                cubicTo(20.5f, 11.8f, 18.5f, 15f, 12f, 19.5f); close()
            }
            TierGlyph.Flame -> {
                moveTo(12.2f, 3f)
                cubicTo(13f, 6.5f, 17.5f, 8.8f, 17.5f, 13.8f)
                cubicTo(17.5f, 17.4f, 15.1f, 20.5f, 12f, 20.5f)
                cubicTo(8.9f, 20.5f, 6.5f, 18.2f, 6.5f, 15.2f)
                cubicTo(6.5f, 12.4f, 8.4f, 11f, 9.2f, 8.6f)
                cubicTo(10.4f, 9.9f, 10.8f, 11.4f, 10.8f, 12.6f)
                cubicTo(12.7f, 11f, 13.2f, 7f, 12.2f, 3f); close()
            }
        }
    }

/** Draws [look] as a glowing rosette seal with its white glyph; draws nothing when [look] is null. */
@Composable
fun TierSeal(
    look: TierLook?,
    modifier: Modifier = Modifier,
    size: Dp = 16.dp,
) {
    look ?: return
    val official = look.tier == OFFICIAL_TIER
    val base = look.color ?: Brand.accent
    val mod = modifier
        .size(size)
        .semantics {
            contentDescription = if (official) "Official account" else "${look.label} member"
        }.qGlow(shape = RosetteShape, color = base.copy(alpha = if (Brand.light) 0.35f else 0.55f), blur = size * 0.6f)
    Spacer(
        mod.drawWithCache {
            val rosette = rosettePath(this.size)
            val fill =
                look.color2?.let { hex2 ->
                    Brush.linearGradient(
                        listOf(base, hex2),
                        start = Offset.Zero,
                        end = Offset(this.size.width, this.size.height),
                    )
                } ?: SolidColor(base)
            val glyph = glyphPath(look.glyph)
            // The glyph fills 68% of the seal. Example: a 16px seal gives glyphSize 10.88, scale
            // ≈0.453 and an offset of 2.56 each way.
            val glyphSize = this.size.minDimension * 0.68f
            val scale = glyphSize / 24f
            val tx = (this.size.width - glyphSize) / 2f
            val ty = (this.size.height - glyphSize) / 2f
            onDrawBehind {
                drawPath(rosette, fill)
                drawPath(rosette, Color.White.copy(alpha = 0.18f), style = Stroke(width = 0.6.dp.toPx()))
                if (official) {
                    // Official accounts get a thin white ring around the check.
                    val s = this.size.minDimension / 24f
                    drawCircle(
                        color = Color.White.copy(alpha = 0.85f),
                        radius = 7.4f * s,
                        center = Offset(this.size.width / 2f, this.size.height / 2f),
                        style = Stroke(width = 1.1f * s),
                    )
                }
                translate(tx, ty) {
                    scale(scale, scale, pivot = Offset.Zero) {
                        if (look.glyph == TierGlyph.Check) {
                            drawPath(
                                glyph,
                                Color.White,
                                style = Stroke(width = 3f, cap = StrokeCap.Round, join = StrokeJoin.Round),
                            )
                        } else {
                            drawPath(glyph, Color.White)
                        }
                    }
                }
            }
        },
    )
}

@Composable
fun TierBadge(
    tier: String?,
    modifier: Modifier = Modifier,
    size: Dp = 16.dp,
    /** Draw the official-account mark instead of [tier]'s seal (or nothing, when [tier] is null). */
    official: Boolean = false,
) = TierSeal(look = if (official) OfficialLook else rememberTierLook(tier), modifier = modifier, size = size)

/**
 * Shares [max] between the name, the badge and the `| Label` tag. The badge is always kept; the tag is kept
 * only while the name still gets at least [minName] (or its full width, if smaller).
 */
internal fun fitName(
    max: Int,
    name: Int,
    seal: Int,
    tag: Int,
    gap: Int,
    minName: Int,
): NameFit {
    // With no seal the tag is dropped too. NameWithTier only builds a tag when it has a look, so
    // this never hides a tag beside a missing badge.
    if (seal == 0) return NameFit(nameWidth = min(name, max).coerceAtLeast(0), showTag = false)
    val sealGroup = gap + seal
    val tagGroup = if (tag > 0) gap + tag else 0
    if (tag > 0) {
        val withTag = max - sealGroup - tagGroup
        // The tag is kept only if the name still gets minName, or its full width when shorter.
        // Example: max=200, name=150, seal=16, tag=40, gap=4, minName=56 gives
        // withTag=200-20-44=136, so the tag shows and the name gets 136. With max=100, withTag=36
        // is under 56, so the tag is dropped and the name gets min(150, 80)=80.
        if (withTag >= min(name, minName)) {
            return NameFit(nameWidth = min(name, withTag).coerceAtLeast(0), showTag = true)
        }
    }
    // coerceAtLeast(0) stops a negative name width when the row is narrower than the badge group.
    return NameFit(nameWidth = min(name, max - sealGroup).coerceAtLeast(0), showTag = false)
}

/**
 * A member's name followed by their tier badge and an optional `| Label` tag, laid out on one line. The
 * name is truncated to the room that is left so the badge keeps its size.
 */
@Composable
fun NameWithTier(
    name: String,
    tier: String?,
    modifier: Modifier = Modifier,
    /** Whether to show the `| Label` tag after the badge, for tiers that show their label. */
    showTag: Boolean = true,
    style: TextStyle = TextStyle(fontSize = 14.sp, lineHeight = 20.sp),
    color: Color = Brand.text,
    /** Size the badge to this instead of to [style]'s font. Null derives it from the font size. */
    sealSize: Dp? = null,
    /** Show the official-account mark instead of the member's tier seal. */
    official: Boolean = false,
) {
    val member = rememberTierLook(tier)
    val look: TierLook? = if (official) OfficialLook else member

    val density = LocalDensity.current
    // An unspecified font size falls back to 14sp for the seal, tag and minName.
    val fontSize = if (style.fontSize.isSpecified) style.fontSize else 14.sp
    // By default the badge tracks the name's font size, clamped to 12–22dp.
    val seal = sealSize ?: with(density) { fontSize.toDp() }.coerceIn(12.dp, 22.dp)
    // The tag reads at 80% of the name's font size.
    val tagText = look?.takeIf { showTag && it.showLabel }?.let { "| ${it.label}" }
    val tagStyle = TextStyle(fontSize = fontSize * 0.8f, fontWeight = FontWeight.Medium, lineHeight = fontSize * 1.1f)
    // The tag colour falls back to the same accent the seal uses.
    val tagColor = look?.color ?: Brand.accent

    Layout(
        content = {
            Text(
                name,
                style = style,
                color = color,
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
            )
            if (look != null) TierSeal(look = look, size = seal)
            if (tagText != null) Text(tagText, style = tagStyle, color = tagColor, maxLines = 1, softWrap = false)
        },
        modifier = modifier,
    ) { measurables, constraints ->
        val nameM = measurables[0]
        // The seal is child 1 only when there is a look, and a tag needs a look. So child 2, when
        // present, is always the tag and never shifts to slot 1.
        val sealM = measurables.getOrNull(1)
        val tagM = measurables.getOrNull(2)
        val gap = 4.dp.roundToPx()
        val unbounded = Constraints()
        // The seal and tag are measured without limits so they keep their full size; only the name
        // shrinks.
        val sealP = sealM?.measure(unbounded)
        val tagP = tagM?.measure(unbounded)
        // The name's single-line natural width, taken before any truncation, is what fitName
        // shares out.
        val natural = nameM.maxIntrinsicWidth(Int.MAX_VALUE)

        // Allocate the row's width before measuring the name; see fitName for the priorities.
        val max = if (constraints.hasBoundedWidth) constraints.maxWidth else 1073741823
        // minName is four times the font size in px. Example: 14sp at density 3 is 42px, so
        // minName is 168px.
        val fit = fitName(max, natural, sealP?.width ?: 0, tagP?.width ?: 0, gap, minName = (fontSize.toPx() * 4f).toInt())

        // The name is measured at exactly its allotted width, so its ellipsis cuts in only when
        // fitName gave it less than its natural width.
        val nameP = nameM.measure(Constraints(minWidth = 0, maxWidth = fit.nameWidth))
        // The tag is always measured, but it is placed only when fitName keeps it. An unplaced tag
        // is not drawn.
        val shownTag = tagP.takeIf { fit.showTag }
        var width = nameP.width
        sealP?.let { width += gap + it.width }
        shownTag?.let { width += gap + it.width }
        // The total never exceeds the cap and never falls below the incoming minimum width.
        width = width.coerceAtMost(max).coerceAtLeast(constraints.minWidth)
        val height =
            maxOf(nameP.height, sealP?.height ?: 0, shownTag?.height ?: 0).coerceAtLeast(constraints.minHeight)

        layout(width, height) {
            // Each child is centred vertically in the tallest child's height.
            nameP.placeRelative(0, (height - nameP.height) / 2)
            var x = nameP.width
            sealP?.let {
                it.placeRelative(x + gap, (height - it.height) / 2)
                x += gap + it.width
            }
            shownTag?.let {
                it.placeRelative(x + gap, (height - it.height) / 2)
            }
        }
    }
}

@Composable
private fun TierSample() {
    // Providing LocalTierCatalog lets the previews render without the app's tier source.
    CompositionLocalProvider(LocalTierCatalog provides PreviewCatalog) {
        Column {
            PreviewCatalog.keys.forEach { tier ->
                NameWithTier(name = "Sample member", tier = tier)
            }
            NameWithTier(name = "Sample account", tier = null, official = true)
        }
    }
}

@Preview
@Composable
private fun TierBadgesDarkPreview() {
    QChatTheme(QAppearance(QPalettes.quantum)) { TierSample() }
}

@Preview
@Composable
private fun TierBadgesGlacierPreview() {
    QChatTheme(QAppearance(QPalettes.glacier)) { TierSample() }
}
