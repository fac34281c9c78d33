package im.qchat.app.ui.theme

import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density

/** Шаги масштаба шрифта. */
val QTextScales = listOf(0.85f, 0.92f, 1f, 1.1f, 1.2f, 1.35f, 1.5f)

/** Текущие настройки шрифта. */
val LocalQFonts = staticCompositionLocalOf { QTextSettings() }

/**
 * Активный [FontFamily]; null — системный шрифт. Выставляется через [ProvideQText] и
 * читается в [qFont].
 */
val LocalQFontFamily = staticCompositionLocalOf<androidx.compose.ui.text.font.FontFamily?> { null }

/**
 * Возвращает [TextStyle] с активным шрифтом — но ТОЛЬКО если стиль не задал свой
 * `fontFamily` (или задал SansSerif); явно заданный другой шрифт не трогаем.
 */
@Composable
fun qFont(style: TextStyle): TextStyle {
    // With no family provided, the style is returned unchanged and the system font is used.
    val family = LocalQFontFamily.current ?: return style
    return if (style.fontFamily == null || style.fontFamily == androidx.compose.ui.text.font.FontFamily.SansSerif) {
        style.copy(fontFamily = family)
    } else style
}

/** Шрифт по умолчанию приложения (в режиме chatOnly — обычное начертание). */
fun QTextSettings.appFamily(): FontFamily? = font.family(if (chatOnly) "regular" else weight)

/**
 * Применяет шрифт, начертание и масштаб из [LocalQFonts] к поддереву: по умолчанию для
 * интерфейса, с [chat] — для чата (только при включённом chatOnly).
 */
@Composable
fun ProvideQText(chat: Boolean = false, content: @Composable () -> Unit) {
    val s = LocalQFonts.current
    // Для чата настройки действуют только в режиме chatOnly; для остального UI — всегда,
    // но в режиме chatOnly без веса и масштаба.
    val apply = if (chat) s.chatOnly else true
    val family = when {
        // The parent family is passed down again, so this nested provider does not reset it.
        !apply -> LocalQFontFamily.current  // шрифт остаётся родительским
        chat -> s.font.family(s.weight)
        else -> s.appFamily()
    }
    val fam = family
    // In chatOnly mode the UI outside chat keeps the regular weight.
    val weight = if (chat || !s.chatOnly) s.weight else "regular"
    val scale = if (apply && (chat || !s.chatOnly)) s.scale else 1f
    val density = LocalDensity.current
    // Only fontScale is multiplied. Scale 1.2 with a system fontScale of 1.0 gives 1.2, so sp text
    // grows while dp sizes stay the same.
    val scaledDensity = remember(density, scale) {
        // At scale 1 the parent Density is reused, which avoids a new object.
        if (scale == 1f) density else Density(density.density, density.fontScale * scale)
    }
    val baseStyle = LocalTextStyle.current
    // Стиль меняем только когда настройки применяются: шрифт, иначе — начертание.
    val style = if (apply) when {
        // The style is copied only when the family differs, so an unchanged style keeps the parent
        // instance.
        fam != null -> if (baseStyle.fontFamily != fam) baseStyle.copy(fontFamily = fam) else baseStyle
        weight != "regular" -> baseStyle.copy(
            fontWeight = QWeight.of(baseStyle.fontWeight ?: FontWeight.Normal, weight),
        )
        else -> baseStyle
    } else baseStyle
    // The family is provided even when unchanged, so qFont inside this subtree resolves to the
    // same family.
    CompositionLocalProvider(
        LocalQFontFamily provides fam,
        LocalDensity provides scaledDensity,
        LocalTextStyle provides style,
        content = content,
    )
}
