package im.qchat.app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import im.qchat.app.ui.theme.Brand
import im.qchat.app.ui.theme.qFont
import kotlin.math.roundToInt

/**
 * Limits the measured width to [fraction] of the parent's bounded max width.
 * When the parent offers **unbounded** width, the constraints are passed on unchanged.
 */
private fun Modifier.maxWidthFraction(fraction: Float): Modifier = this.layout { measurable, constraints ->
    val c = if (constraints.hasBoundedWidth) {
        // For example, 400 px at fraction 0.75 gives a 300 px cap.
        val maxW = (constraints.maxWidth * fraction).roundToInt()
        // Constraints need minWidth <= maxWidth, so minWidth is lowered to the cap when the parent
        // would force a wider element.
        constraints.copy(
            minWidth = minOf(constraints.minWidth, maxW),
            maxWidth = maxW,
        )
    } else {
        constraints
    }
    val p = measurable.measure(c)
    // Reports the child's own size, so the parent sees the narrowed width.
    layout(p.width, p.height) { p.place(0, 0) }
}

// ---- Message bubble text ----

val BubbleTextStyle: TextStyle
    @Composable
    get() = qFont(
        TextStyle(
            color = Brand.text,
            fontSize = 14.sp,
            lineHeight = 22.75.sp,
        ),
    )
