package im.qchat.app.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance

/** Активная палитра. */
val LocalQPalette = staticCompositionLocalOf { QPalettes.quantum }

/**
 * Своя акцентная палитра от пользовательского цвета [c]:
 * перекрашиваем ТОЛЬКО токены, где акцент сидит напрямую.
 */
fun QPalette.withAccent(c: Color): QPalette {
    // In light palettes soft moves 30% toward black, and in dark ones 30% toward white.
    val soft = lerp(c, if (light) Color.Black else Color.White, 0.3f)
    // Контраст на самом акценте: тёмный текст на светлом акценте.
    val onAccent = if (c.luminance() > 0.18f) Color.Black else Color.White
    val palette = copy(
        accent = c, soft = soft, onAccent = onAccent,
        bubbleOwn = if (light) c.copy(alpha = 0.15f).compositeOver(Color.White) else c.copy(alpha = 0.20f),
        bubbleOwnBorder = c.copy(alpha = 0.40f),
        glow = c.copy(alpha = 0.35f),
        glowSoft = c.copy(alpha = 0.15f),
        line = if (id == "midnight") line else c.copy(alpha = if (light) 0.20f else 0.15f),
        // Панели: глубокий и фоновый тона с лёгким подмесом акцента.
        panelTop = lerp(deep, c, 0.16f),
        panelLeft = lerp(bg, c, 0.08f),
    )
    // У midnight свои пузыри сохраняются.
    return if (id == "midnight") palette.copy(bubbleOwn = bubbleOwn, bubbleOwnBorder = bubbleOwnBorder) else palette
}
