package im.qchat.app.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The text settings: [font] face, [scale] (one of [QTextScales]), [weight] key
 * ("light", "regular", "medium", "bold") and [chatOnly] (scale and weight apply to chat only).
 */
data class QTextSettings(
    val font: QFont = QFont.System,
    val scale: Float = 1f,
    val weight: String = "regular",
    val chatOnly: Boolean = false,
)

/** Shifts font weights by the weight setting. */
object QWeight {
    private val SHIFT = mapOf("light" to -100, "regular" to 0, "medium" to 100, "bold" to 200)

    /** [base] moved by the step of [weight]; an unknown key leaves it unchanged. */
    fun of(base: FontWeight, weight: String): FontWeight =
        FontWeight((base.weight + (SHIFT[weight] ?: 0)).coerceIn(1, 1000))
}

/** Rounded shapes of the stock Material components. */
val QShapes = Shapes(
    extraSmall = RoundedCornerShape(6.dp),
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(14.dp),
    large = RoundedCornerShape(20.dp),
    extraLarge = RoundedCornerShape(28.dp),
)

/** Material typography in [family]; the stock one for null (system font). */
fun qTypography(family: FontFamily?): Typography {
    val t = Typography()
    if (family == null) return t
    fun TextStyle.f() = copy(fontFamily = family)
    return Typography(
        displayLarge = t.displayLarge.f(), displayMedium = t.displayMedium.f(), displaySmall = t.displaySmall.f(),
        headlineLarge = t.headlineLarge.f(), headlineMedium = t.headlineMedium.f(), headlineSmall = t.headlineSmall.f(),
        titleLarge = t.titleLarge.f(), titleMedium = t.titleMedium.f(), titleSmall = t.titleSmall.f(),
        bodyLarge = t.bodyLarge.f(), bodyMedium = t.bodyMedium.f(), bodySmall = t.bodySmall.f(),
        labelLarge = t.labelLarge.f(), labelMedium = t.labelMedium.f(), labelSmall = t.labelSmall.f(),
    )
}
