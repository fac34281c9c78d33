package im.qchat.app.ui.components

import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.vector.PathParser

/**
 * One path part of a vector glyph, parsed from SVG path data, with an optional `strokeWidth`.
 */
class IconPart(val pathData: String, val strokeWidth: Float? = null) {
    /**
     * The path data is parsed once per instance, at construction. strokeWidth is not used here.
     */
    internal val path: Path = PathParser().parsePathString(pathData).toPath()
}
