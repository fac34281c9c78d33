/*
 * Describes an icon as named stroke paths on a 24-unit square grid and builds a Compose
 * ImageVector from them. toImageVector parses each part's path string into nodes and draws it as a
 * black, unfilled outline with round caps and joins.
 */
package im.qchat.app.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

class QIconDef(
    val name: String,
    val parts: List<IconPart>,
    val defaultStrokeWidth: Float = 1.6f,
) {
    fun toImageVector(strokeWidth: Float? = null): ImageVector {
        val builder = ImageVector.Builder(
            name = "q.$name",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        )
        // Stroke width falls back in order: the part's own width, then the argument, then
        // defaultStrokeWidth, which is 1.6 unless the constructor sets it.
        parts.forEach { part ->
            builder.addPath(
                pathData = addPathNodes(part.pathData),
                fill = null,
                stroke = SolidColor(Color.Black),
                strokeLineWidth = part.strokeWidth ?: strokeWidth ?: defaultStrokeWidth,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
        return builder.build()
    }
}
