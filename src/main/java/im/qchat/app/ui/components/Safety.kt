/*
 * Draws the safety-number verification visuals and the identity-change warning as Compose
 * components. SafetyNumberGrid normalizes any string into sixty digits and lays them out as twelve
 * five-digit groups in a 3 by 4 grid, with one spoken description for the whole number. QrFrame
 * stacks caller content under four accent corner brackets, which are drawn as cached native
 * Android path geometry, and can add a caption below. Its two overloads only wrap a bitmap or
 * painter in an Image. IdentityWarningBanner shows the red warning, a Verify action and, when
 * blocking, an acknowledge action.
 */
package im.qchat.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import im.qchat.app.ui.theme.Brand

/**
 * Safety number rendering. 60 digits in 5-digit groups (12 groups)
 * arranged in 3 rows of 4.
 */
@Composable
fun SafetyNumberGrid(
    digits: String,
    modifier: Modifier = Modifier,
) {
    // Non-digits are dropped, short input is right-padded with '0' and long input is cut, so the
    // result always has exactly 60 characters. For example, "12 34-5" becomes "12345" followed by
    // 55 zeros, and an empty string becomes sixty zeros.
    val padded = digits.filter { it.isDigit() }.padEnd(60, '0').take(60)
    // Group i covers characters i*5 until i*5+5, so group 2 is substring(10, 15). The substring
    // calls cannot go out of range because padded is always 60 long.
    val groups = (0 until 12).map { i -> padded.substring(i * 5, i * 5 + 5) }

    Column(
        modifier = modifier.semantics {
            // The groups are joined with single spaces so an accessibility service reads the
            // number group by group rather than as one 60-digit run.
            contentDescription = "Safety number ${groups.joinToString(" ")}"
        },
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The three rows of four cells use all twelve groups.
        for (row in 0 until 3) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                for (col in 0 until 4) {
                    // Row-major index: row 1, col 2 gives group 6, which holds digits 30 to 34.
                    val group = groups[row * 4 + col]
                    // weight(1f) splits the row width equally among the four cells after the three
                    // 16dp gaps. maxLines = 1 keeps each group on one line.
                    Text(
                        group,
                        Modifier.weight(1f),
                        color = Brand.text,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Light,
                        letterSpacing = 0.1.em,
                        textAlign = TextAlign.Center,
                        lineHeight = 28.sp,
                        maxLines = 1,
                        fontFamily = FontFamily.Monospace,
                    )
                }
            }
        }
    }
}

/**
 * QR frame: accent-colored corner brackets + content (QR image, color block).
 */
@Composable
fun QrFrame(
    modifier: Modifier = Modifier,
    size: Dp = 240.dp,
    caption: String? = null,
    content: @Composable BoxScope.() -> Unit,
) {
    // The accent and glow colors are read during composition, so the draw cache below captures
    // these values.
    val accent = Brand.accent
    val glow = accent.copy(alpha = 0.8f)
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Children are stacked in order, so the bracket overlay declared after the content is
        // drawn on top of it.
        Box(Modifier.size(size), contentAlignment = Alignment.TopStart) {
            // The 12dp padding keeps the content inside the bracket area. The 8dp rounded clip
            // trims its corners.
            Box(
                Modifier
                    .matchParentSize()
                    .padding(12.dp)
                    .clip(RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center,
            ) {
                content()
            }
            // Corner brackets, drawn as a single canvas with rounded corners.
            Box(
                Modifier
                    .matchParentSize()
                    .drawWithCache {
                        // The geometry in dp: the stroke is 2dp and the inset is 1dp, which is
                        // half the stroke, so the stroke's outer edge touches the box edge. The
                        // arms are 28dp long, and the 12dp radius is reduced by the inset to an
                        // 11dp centreline radius.
                        val sw = 2.dp.toPx()
                        val inset = sw / 2
                        val arm = 28.dp.toPx()
                        val r = 12.dp.toPx()
                        val rIn = r - inset
                        // Control points offset by 0.5523 times the radius make a cubic Bézier
                        // closely approximate a quarter circle.
                        val kappa = rIn * 0.5523f
                        val w = this.size.width
                        val h = this.size.height

                        // Reusable path & paint, built once per layout/size
                        // change. The four corners are mirror images of one
                        // template, transformed by sign vectors.
                        fun cx(ox: Float, dx: Float, v: Float) = ox + dx * v
                        // With dx and dy set to +1 or -1, v is measured from the origin (ox, oy)
                        // toward the inside of the box along each axis.
                        fun cy(oy: Float, dy: Float, v: Float) = oy + dy * v
                        // For the top-left corner in dp, the path starts at (1, 28), runs up to
                        // (1, 12), curves to (12, 1) and runs right to (28, 1). The other corners
                        // are the same path mirrored.
                        fun corner(
                            path: android.graphics.Path,
                            ox: Float,
                            oy: Float,
                            dx: Float,
                            dy: Float,
                        ) {
                            // Each corner starts with moveTo, so the four brackets are separate
                            // open subpaths and are never joined by lines.
                            path.moveTo(cx(ox, dx, inset), cy(oy, dy, arm))
                            path.lineTo(cx(ox, dx, inset), cy(oy, dy, inset + rIn))
                            path.cubicTo(
                                cx(ox, dx, inset), cy(oy, dy, inset + rIn - kappa),
                                cx(ox, dx, inset + rIn - kappa), cy(oy, dy, inset),
                                cx(ox, dx, inset + rIn), cy(oy, dy, inset),
                            )
                            path.lineTo(cx(ox, dx, arm), cy(oy, dy, inset))
                        }
                        // The top-right corner uses origin (w, 0) with dx = -1, so each x becomes
                        // w - v. The bottom corners flip y the same way from h.
                        val outerPath = android.graphics.Path().apply {
                            corner(this, 0f, 0f, 1f, 1f)
                            corner(this, w, 0f, -1f, 1f)
                            corner(this, 0f, h, 1f, -1f)
                            corner(this, w, h, -1f, -1f)
                        }
                        // Subtle accent glow, only where blur is available.
                        // The blur is converted to a shadow radius.
                        val outerPaint = android.graphics.Paint(
                            android.graphics.Paint.ANTI_ALIAS_FLAG,
                        ).apply {
                            style = android.graphics.Paint.Style.STROKE
                            strokeWidth = sw
                            // BUTT caps end the stroke exactly at the arm length, without adding
                            // half the stroke width beyond it.
                            strokeCap = android.graphics.Paint.Cap.BUTT
                            color = accent.toArgb()
                            // The shadow layer is added only when glowSupported is true. It uses
                            // no offset and the 80%-alpha accent, so it spreads evenly around the
                            // stroke.
                            if (glowSupported) {
                                setShadowLayer(
                                    cssBlurToShadowRadius(6.dp.toPx()),
                                    0f, 0f, glow.toArgb(),
                                )
                            }
                        }

                        // The path and paint are built in the cache block, which runs again when
                        // the size changes. This lambda runs on every draw and passes them to the
                        // native canvas, because they are android.graphics objects.
                        onDrawBehind {
                            drawContext.canvas.nativeCanvas.drawPath(
                                outerPath, outerPaint,
                            )
                        }
                    },
            )
        }
        // A null caption adds nothing, so the spacedBy gap is not applied below the frame.
        if (caption != null) {
            Text(
                caption,
                color = Brand.dim,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                lineHeight = 16.sp,
            )
        }
    }
}

// Convenience overload: render a precomputed ImageBitmap as a QR.
@Composable
fun QrFrame(
    bitmap: ImageBitmap,
    modifier: Modifier = Modifier,
    size: Dp = 240.dp,
    caption: String? = null,
    contentDescription: String? = "QR code",
) {
    // Forwards the layout arguments to the base QrFrame. ContentScale.Fit keeps the QR square
    // inside the padded content box.
    QrFrame(modifier, size, caption) {
        Image(
            bitmap = bitmap,
            contentDescription = contentDescription,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
            filterQuality = FilterQuality.None,  // pixel-art, don't blur
        )
    }
}

// Painter overload.
@Composable
fun QrFrame(
    painter: Painter,
    modifier: Modifier = Modifier,
    size: Dp = 240.dp,
    caption: String? = null,
    contentDescription: String? = "QR code",
) {
    // Same as the bitmap overload, but uses the painter's default filtering.
    QrFrame(modifier, size, caption) {
        Image(
            painter = painter,
            contentDescription = contentDescription,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
        )
    }
}

/**
 * Red identity-change banner used when a peer's safety number has changed.
 */
@Composable
fun IdentityWarningBanner(
    name: String,
    modifier: Modifier = Modifier,
    onVerify: (() -> Unit)? = null,
    blocking: Boolean = false,
    onAcknowledge: (() -> Unit)? = null,
) {
    // Announce the warning as an assertive live region.
    Row(
        modifier
            .semantics { liveRegion = LiveRegionMode.Assertive }
            .clip(RoundedCornerShape(16.dp))
            .background(Brand.danger.copy(alpha = 0.1f))
            .border(1.dp, Brand.danger.copy(alpha = 0.4f), RoundedCornerShape(16.dp))
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The 2dp top padding lines up the 18dp icon with the first line of the title, since the
        // row aligns its children to the top.
        QIcon(
            QIcons.warning,
            Modifier.padding(top = 2.dp),
            size = 18.dp,
            tint = Brand.danger,
        )
        // weight(1f) gives the text column all the width left after the icon and the 12dp gap, so
        // long names and the message wrap.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "$name's safety number changed.",
                color = Brand.danger,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 19.5.sp,
            )
            Text(
                "This can mean they reinstalled Q Chat — or that someone is intercepting. Verify before sending sensitive info.",
                Modifier.padding(top = 4.dp),
                color = Brand.text.copy(alpha = 0.8f),
                fontSize = 12.sp,
                lineHeight = 19.5.sp,
            )
            Row(
                Modifier.padding(top = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The click handler calls onVerify only when one was supplied. With a null
                // callback, the control still shows and takes clicks but does nothing.
                Text(
                    "Verify →",
                    Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .border(1.dp, Brand.danger.copy(alpha = 0.5f), RoundedCornerShape(8.dp))
                        .clickable { onVerify?.invoke() }
                        .padding(horizontal = 12.dp, vertical = 4.dp),
                    color = Brand.danger,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 19.5.sp,
                )
                // The acknowledge action is composed only when blocking is true. Its click calls
                // onAcknowledge when one is present.
                if (blocking) {
                    Text(
                        "I understand, send anyway",
                        Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .clickable { onAcknowledge?.invoke() }
                            .padding(horizontal = 12.dp, vertical = 4.dp),
                        color = Brand.dim,
                        fontSize = 12.sp,
                        lineHeight = 19.5.sp,
                    )
                }
            }
        }
    }
}
