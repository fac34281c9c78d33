package im.qchat.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * One colour theme: every token [Brand] reads. [light] flips the Material scheme and the system
 * bar icons; [haze] (0..1) scales the accent glows of the body background and own bubbles.
 */
data class QPalette(
    val id: String,
    val light: Boolean,
    val bg: Color,
    val deep: Color,
    val surface: Color,
    val card: Color,
    val glass: Color,
    val line: Color,
    val accent: Color,
    val soft: Color,
    val onAccent: Color,
    val text: Color,
    val dim: Color,
    val danger: Color,
    val success: Color,
    val highlight: Color,
    val glow: Color,
    val glowSoft: Color,
    val bubbleOwn: Color,
    val bubbleOwnBorder: Color,
    val panelTop: Color,
    val panelLeft: Color,
    val callTop: Color,
    val callMid: Color,
    val haze: Float,
    /** Typed text in the composer. */
    val ink: Color = text,
)
