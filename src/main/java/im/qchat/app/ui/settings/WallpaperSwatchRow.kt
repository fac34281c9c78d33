/*
 * Shows one swatch for each colour in Wallpaper.solids, and a tap passes onChange a copy of the
 * current wallpaper with only its value replaced by that colour's hex string.
 */
package im.qchat.app.ui.settings

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.toArgb
import im.qchat.app.ui.theme.Wallpaper

/** The solid swatches, applied as the wallpaper's color value. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.WallpaperSwatchRow(w: Wallpaper, onChange: (Wallpaper) -> Unit) {
    // A swatch is selected only when w.value equals this exact lowercase ARGB hex string; opaque
    // white, for example, gives "ffffffff".
    Wallpaper.solids.forEach { color ->
        val hex = Integer.toHexString(color.toArgb())
        // The click lambda is keyed on w, so it always copies the latest wallpaper.
        Swatch(
            color = color,
            selected = w.value == hex,
            label = "Wallpaper colour",
            onClick = remember(onChange, w, hex) { { onChange(w.copy(value = hex)) } },
        )
    }
}
