/*
 * Exposes the active palette's colour tokens as Composable getters, plus one inset colour that is
 * computed from the palette rather than stored in it.
 */
package im.qchat.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The current colour tokens. Every accessor reads [LocalQPalette], so the
 * tokens follow the active palette. Callers must be @Composable to read them.
 */
object Brand {
    /**
     * Returns the whole palette object, for callers that pass it on or read several tokens in one
     * lookup.
     */
    val palette: QPalette @Composable get() = LocalQPalette.current

    /**
     * Gives the palette's light flag; inset below branches on the same flag.
     */
    val light: Boolean @Composable get() = LocalQPalette.current.light

    val bg: Color @Composable get() = LocalQPalette.current.bg
    val deep: Color @Composable get() = LocalQPalette.current.deep
    val surface: Color @Composable get() = LocalQPalette.current.surface
    val card: Color @Composable get() = LocalQPalette.current.card
    val line: Color @Composable get() = LocalQPalette.current.line
    val accent: Color @Composable get() = LocalQPalette.current.accent
    val soft: Color @Composable get() = LocalQPalette.current.soft
    val text: Color @Composable get() = LocalQPalette.current.text
    val dim: Color @Composable get() = LocalQPalette.current.dim
    val danger: Color @Composable get() = LocalQPalette.current.danger
    val success: Color @Composable get() = LocalQPalette.current.success
    val onAccent: Color @Composable get() = LocalQPalette.current.onAccent
    val highlight: Color @Composable get() = LocalQPalette.current.highlight
    val glass: Color @Composable get() = LocalQPalette.current.glass
    val glow: Color @Composable get() = LocalQPalette.current.glow
    val glowSoft: Color @Composable get() = LocalQPalette.current.glowSoft
    val ink: Color @Composable get() = LocalQPalette.current.ink

    val inset: Color @Composable
        get() {
            // Read once, so the light check and the accent come from the same palette.
            val p = LocalQPalette.current
            // A light palette yields its accent with alpha replaced by 0.10; otherwise black at
            // alpha 0.20, whatever the accent.
            return if (p.light) p.accent.copy(alpha = 0.10f) else Color.Black.copy(alpha = 0.20f)
        }
}
