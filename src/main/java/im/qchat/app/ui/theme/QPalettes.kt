/*
 * Holds the six built-in palettes and looks one up by its stored id. Each palette goes through the
 * dark or light builder, which derives most tokens from the accent and the base colours. Two
 * palettes then override some fields with copy. `of` scans `all` and falls back to quantum.
 */
package im.qchat.app.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.lerp

/** The built-in palettes, looked up by the stored theme id. */
object QPalettes {
    /** Тёмная тема с холодным cyan-акцентом (по умолчанию). */
    val quantum = dark(
        "quantum", bg = QBg, deep = QDeep, surface = QSurface, card = QCard,
        accent = QAccent, soft = QSoft, onAccent = QBg, text = QText, dim = QDim,
    ).copy(line = QLine, glass = QGlass)

    /** Светлая ледяная тема. */
    val glacier = light(
        "glacier", bg = Color(0xFFF4F8FC), deep = Color(0xFFE3EDF7), surface = Color(0xFFFFFFFF),
        card = Color(0xFFFFFFFF), accent = Color(0xFF0369A1), text = Color(0xFF0B1B2B),
        dim = Color(0xFF546A7F),
    )

    /** Тёмная тёплая тема с оранжевым акцентом. */
    val ember = dark(
        "ember", bg = Color(0xFF120A06), deep = Color(0xFF1C100A), surface = Color(0xFF22150D),
        card = Color(0xFF2A1A11), accent = Color(0xFFF97316), soft = Color(0xFFFDBA74),
        onAccent = Color(0xFF120A06), text = Color(0xFFFFF1E6), dim = Color(0xFFA08572),
        danger = Color(0xFFFB7185),
    )

    /** Тёмная розовая тема. */
    val sakura = dark(
        "sakura", bg = Color(0xFF140810), deep = Color(0xFF1C0B16), surface = Color(0xFF23101C),
        card = Color(0xFF2B1523), accent = Color(0xFFF472B6), soft = Color(0xFFF9A8D4),
        onAccent = Color(0xFF140810), text = Color(0xFFFFEAF4), dim = Color(0xFFA27C90),
    )

    /** Тёмная бирюзовая тема. */
    val aurora = dark(
        "aurora", bg = Color(0xFF04110F), deep = Color(0xFF071A17), surface = Color(0xFF0A211D),
        card = Color(0xFF0E2925), accent = Color(0xFF14B8A6), soft = Color(0xFF5EEAD4),
        onAccent = Color(0xFF04110F), text = Color(0xFFE6FFFA), dim = Color(0xFF6E948D),
    )

    /** Чистый чёрный (OLED): без дымки, нейтральные линии и свои серые пузыри. */
    val midnight = dark(
        "midnight", bg = Color(0xFF000000), deep = Color(0xFF000000), surface = Color(0xFF0B0B0C),
        card = Color(0xFF141416), accent = Color(0xFF38BDF8), soft = Color(0xFFBAE6FD),
        onAccent = Color(0xFF000000), text = Color(0xFFF1F5F9), dim = Color(0xFF8A96A3),
    ).copy(
        line = Color.White.copy(alpha = 0.10f),
        bubbleOwn = Color(0xFF1C2430),
        bubbleOwnBorder = Color.White.copy(alpha = 0.12f),
        haze = 0f,
    )

    /**
     * Lookup order for `of`. With duplicate ids, the first would win.
     */
    val all = listOf(quantum, glacier, ember, sakura, aurora, midnight)

    /** The palette with [id]; [quantum] for an unknown or null id. */
    fun of(id: String?): QPalette = all.firstOrNull { it.id == id } ?: quantum

    /**
     * Dark builder. Glass is the card at 80% alpha, and line, glow and bubbles are the accent at
     * fixed alphas. The panel and call tones are lerps toward the accent; for example, panelTop is
     * 16% of the way from deep to accent. Haze is full, at 1.
     */
    private fun dark(
        id: String, bg: Color, deep: Color, surface: Color, card: Color, accent: Color,
        soft: Color, onAccent: Color, text: Color, dim: Color,
        danger: Color = QDanger, success: Color = QSuccess,
    ) = QPalette(
        id = id, light = false, bg = bg, deep = deep, surface = surface, card = card,
        glass = card.copy(alpha = 0.80f), line = accent.copy(alpha = 0.15f),
        accent = accent, soft = soft, onAccent = onAccent, text = text, dim = dim,
        danger = danger, success = success, highlight = Color.White,
        glow = accent.copy(alpha = 0.35f), glowSoft = accent.copy(alpha = 0.15f),
        bubbleOwn = accent.copy(alpha = 0.20f), bubbleOwnBorder = accent.copy(alpha = 0.40f),
        panelTop = lerp(deep, accent, 0.16f), panelLeft = lerp(bg, accent, 0.08f),
        callTop = lerp(deep, accent, 0.22f), callMid = lerp(bg, accent, 0.08f),
        haze = 1f,
    )

    /**
     * Light builder. Soft is the accent 30% toward black, text on the accent is white, and
     * highlight reuses the text colour. bubbleOwn is the 15% accent composited over white, so it
     * is opaque. Danger and success are fixed, and haze is halved to 0.5.
     */
    private fun light(
        id: String, bg: Color, deep: Color, surface: Color, card: Color, accent: Color,
        text: Color, dim: Color,
    ) = QPalette(
        id = id, light = true, bg = bg, deep = deep, surface = surface, card = card,
        glass = card.copy(alpha = 0.85f), line = accent.copy(alpha = 0.20f),
        accent = accent, soft = lerp(accent, Color.Black, 0.3f), onAccent = Color.White,
        text = text, dim = dim, danger = Color(0xFFDC2626), success = Color(0xFF059669),
        highlight = text,
        glow = accent.copy(alpha = 0.35f), glowSoft = accent.copy(alpha = 0.15f),
        bubbleOwn = accent.copy(alpha = 0.15f).compositeOver(Color.White),
        bubbleOwnBorder = accent.copy(alpha = 0.40f),
        panelTop = lerp(deep, accent, 0.16f), panelLeft = lerp(bg, accent, 0.08f),
        callTop = lerp(deep, accent, 0.22f), callMid = lerp(bg, accent, 0.08f),
        haze = 0.5f,
    )
}
