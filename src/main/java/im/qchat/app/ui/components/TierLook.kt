package im.qchat.app.ui.components

import androidx.compose.ui.graphics.Color

/**
 * Everything a subscription tier needs for display, in one value.
 */
data class TierLook(
    val tier: String,
    val label: String,
    val color: Color?,
    /** Second stop when the ring is a gradient; null otherwise. */
    val color2: Color?,
    val glyph: TierGlyph,
    val showLabel: Boolean,
)
