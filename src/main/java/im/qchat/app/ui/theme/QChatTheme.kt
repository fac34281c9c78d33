/*
 * Turns stored appearance preferences into a live Compose theme. QTheme collects each appearance
 * setting as state, resolves the palette from the theme id plus an optional accent, and passes a
 * QAppearance to QChatTheme. QChatTheme publishes the palette, bubble style and text settings as
 * composition locals. It wraps the content in a MaterialTheme whose colors come from the same
 * palette, and keeps the window background and bar icons in step with it. A preference change
 * recomposes this tree, so the UI restyles without a restart.
 */
package im.qchat.app.ui.theme

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import im.qchat.app.ui.settings.AppPrefs
import im.qchat.app.ui.settings.AppearancePrefs

/** Builds the Material3 scheme from a [QPalette] so stock components match the theme. */
private fun QPalette.colorScheme(): ColorScheme {
    // Light themes put white content on secondary, tertiary and error colors; the dark branch uses
    // bg, which is what onBg would hold there anyway.
    val onBg = if (light) Color.White else bg
    return if (light) {
        lightColorScheme(
            primary = accent,
            onPrimary = onAccent,
            primaryContainer = bubbleOwn,
            onPrimaryContainer = text,
            secondary = soft,
            onSecondary = onBg,
            tertiary = success,
            onTertiary = onBg,
            background = bg,
            onBackground = text,
            surface = surface,
            onSurface = text,
            surfaceVariant = card,
            onSurfaceVariant = dim,
            surfaceContainer = card,
            outline = line,
            outlineVariant = line,
            error = danger,
            onError = onBg,
        )
    } else {
        // Dark schemes draw content on primary, secondary, tertiary and error in the background
        // color, for contrast against bright accents.
        darkColorScheme(
            primary = accent,
            onPrimary = bg,
            primaryContainer = bubbleOwn,
            onPrimaryContainer = text,
            secondary = soft,
            onSecondary = bg,
            tertiary = success,
            onTertiary = bg,
            background = bg,
            onBackground = text,
            surface = surface,
            onSurface = text,
            surfaceVariant = card,
            onSurfaceVariant = dim,
            surfaceContainer = card,
            outline = line,
            outlineVariant = line,
            error = danger,
            onError = bg,
        )
    }
}

/** The screen background: a subtle vertical shade from the deep tint down to the base. */
fun QPalette.backgroundBrush(): Brush =
    Brush.verticalGradient(
        0f to deep,
        0.4f to bg,
        1f to bg,
    )

/**
 * Hub theme driven by stored [AppearancePrefs]: palette (+ optional accent), bubble style, font,
 * and text settings. Exposed as Compose locals so anything can follow, restyleable live.
 */
@Composable
fun QTheme(content: @Composable () -> Unit) {
    val appearance = AppPrefs.of(LocalContext.current).appearance
    // Each setting is collected as state, so any stored change triggers recomposition of
    // everything below QTheme.
    val themeId by appearance.themeId.collectAsState()
    val accentOverride by appearance.accentOverride.collectAsState()
    val bubbleStyle by appearance.bubbleStyle.collectAsState()
    val fontKey by appearance.fontFamily.collectAsState()
    val textScale by appearance.textScale.collectAsState()
    val fontWeight by appearance.fontWeight.collectAsState()
    val scaleChatOnly by appearance.scaleChatOnly.collectAsState()
    // Keyed on theme id and accent only, so the palette is rebuilt just when one of those two
    // changes.
    val palette = remember(themeId, accentOverride) {
        val base = QPalettes.of(themeId)
        // The stored override becomes a Color; if withAccent yields null, or no override is set,
        // the base palette is used unchanged.
        accentOverride?.let { base.withAccent(Color(it)) ?: base } ?: base
    }
    QChatTheme(
        appearance = QAppearance(
            palette = palette,
            bubbles = bubbleStyle,
            text = QTextSettings(QFont.of(fontKey), textScale, fontWeight, scaleChatOnly),
        ),
        content = content,
    )
}

/**
 * Core theme. Provides [LocalQPalette], [LocalBubbleStyle], [LocalQFonts] and a matching
 * Material3 scheme, and recolors the system bars to the palette.
 */
@Composable
fun QChatTheme(appearance: QAppearance, content: @Composable () -> Unit) {
    val palette = appearance.palette
    // Runs before the providers, so bar styling follows the palette even though it reads no
    // composition local.
    SystemBars(palette)
    CompositionLocalProvider(
        LocalQPalette provides palette,
        LocalBubbleStyle provides appearance.bubbles,
        LocalQFonts provides appearance.text,
    ) {
        // The scheme is rebuilt only when the palette changes, not on every recomposition.
        val scheme = remember(palette) { palette.colorScheme() }
        // Typography depends only on text settings, so a palette change does not rebuild it.
        val type = remember(appearance.text) { qTypography(appearance.text.appFamily()) }
        MaterialTheme(colorScheme = scheme, shapes = QShapes, typography = type) { content() }
    }
}

/** Matches the status/navigation bar icons and background to the active palette. */
@Composable
private fun SystemBars(palette: QPalette) {
    val view = LocalView.current
    // In the layout preview there is no real Activity window to style, so it is skipped.
    if (view.isInEditMode) return
    // SideEffect runs after each successful composition, so the window is restyled whenever the
    // palette changes.
    SideEffect {
        // If the view's context is not an Activity directly, there is no window to reach and
        // nothing is changed.
        val window = (view.context as? Activity)?.window ?: return@SideEffect
        window.setBackgroundDrawable(ColorDrawable(palette.bg.toArgb()))
        WindowCompat.getInsetsController(window, view).apply {
            // Light palettes request dark bar icons, and dark palettes request light ones.
            isAppearanceLightStatusBars = palette.light
            isAppearanceLightNavigationBars = palette.light
        }
    }
}
