package im.qchat.app.ui.theme

import android.os.Build
import androidx.compose.ui.text.font.DeviceFontFamilyName
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.SystemFontFamily
import im.qchat.app.R
import java.util.concurrent.ConcurrentHashMap

// The user-selectable font faces. [System] uses the device's sans-serif font;
// the other faces are bundled in res/font.
enum class QFont(val id: String, val label: String, val note: String) {
    /**
     * of() falls back to this face for an unknown or null id.
     */
    System("system", "System default", "Your phone's font"),
    Inter("inter", "Inter", "Clean, modern"),
    Nunito("nunito", "Nunito", "Rounded, friendly"),
    Lexend("lexend", "Lexend", "Designed for reading ease"),
    Atkinson("atkinson", "Atkinson Hyperlegible", "Made for low-vision legibility"),
    Merriweather("merriweather", "Merriweather", "Serif"),
    Comfortaa("comfortaa", "Comfortaa", "Soft, playful"),
    JetBrains("jetbrains", "JetBrains Mono", "Monospace");

    /**
     * The FontFamily for this face with every requested weight shifted by the [weight]
     * setting through [QWeight], or null when the face has nothing to build for it
     * (the [System] face at `"regular"` or below Android 12). Results are cached per face
     * and weight.
     */
    fun family(weight: String): FontFamily? =
        families.getOrPut(this to weight) { build(weight) ?: NONE }.takeUnless { it === NONE }

    /**
     * Under concurrent calls this may run more than once for the same key; getOrPut keeps and
     * returns the first value stored.
     */
    private fun build(weight: String): FontFamily? {
        // Not clamped here; the variable faces clamp in variable(), and the static faces only
        // compare against thresholds.
        fun shifted(w: Int): Int = QWeight.of(FontWeight(w), weight).weight

        return when (this) {
            // Android >= 12
            System -> if (weight != "regular" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Each slot keeps its requested weight, so Compose resolves bold and normal as
                // usual but draws them at the shifted wght.
                FontFamily(WEIGHTS.map { w ->
                    Font(
                        familyName = DeviceFontFamilyName("sans-serif"),
                        weight = FontWeight(w),
                        variationSettings =
                            FontVariation.Settings(FontVariation.weight(shifted(w))),
                    )
                })
            } else null
            Inter -> variable(R.font.inter, 100, 900, ::shifted)
            Nunito -> variable(R.font.nunito, 200, 1000, ::shifted)
            Lexend -> variable(R.font.lexend, 100, 900, ::shifted)
            // Comfortaa's narrow range means a shifted 800 is drawn at 700, and a shifted 200 at
            // 300.
            Comfortaa -> variable(R.font.comfortaa, 300, 700, ::shifted)
            JetBrains -> variable(R.font.jetbrains_mono, 100, 800, ::shifted)
            // Static cuts only: the bold file is used once the shifted weight reaches 600.
            Atkinson -> FontFamily(
                WEIGHTS.map { w ->
                    Font(
                        if (shifted(w) >= 600) R.font.atkinson_bold
                        else R.font.atkinson_regular,
                        weight = FontWeight(w),
                    )
                }
            )
            // Static cuts: light below 350, regular below 600, bold from 600 on.
            Merriweather -> FontFamily(
                WEIGHTS.map { w ->
                    val wght = shifted(w)
                    // A shifted weight of 349 gives the light file, 350 the regular file, and 600
                    // the bold file.
                    val res = when {
                        wght < 350 -> R.font.merriweather_light
                        wght < 600 -> R.font.merriweather_regular
                        else -> R.font.merriweather_bold
                    }
                    Font(res, weight = FontWeight(w))
                }
            )
        }
    }

    companion object {
        /**
         * Nine slots, 100 to 900. Compose matches a request by the slot weight w, while the glyphs
         * are drawn at shifted(w).
         */
        private val WEIGHTS = (1..9).map { it * 100 }

        /**
         * ConcurrentHashMap cannot hold null, so faces with no family are stored as this marker
         * and filtered out by identity.
         */
        private val NONE: SystemFontFamily = FontFamily.Default

        /**
         * The built family per face and weight setting. Faces with nothing to build
         * are cached as [NONE].
         */
        private val families = ConcurrentHashMap<Pair<QFont, String>, FontFamily>()

        /** The face with the given [id]; [System] when none matches. */
        fun of(id: String?): QFont = entries.firstOrNull { font -> font.id == id } ?: System

        /**
         * A FontFamily of the bundled variable font [id] whose `wght` axis follows
         * [shifted], clamped to [min]..[max].
         */
        private fun variable(
            id: Int,
            min: Int,
            max: Int,
            shifted: (Int) -> Int,
        ): FontFamily = FontFamily(WEIGHTS.map { w ->
            Font(
                id,
                weight = FontWeight(w),
                variationSettings = FontVariation.Settings(
                    FontVariation.weight(shifted(w).coerceIn(min, max))
                ),
            )
        })
    }
}
