package im.qchat.app.ui.theme

import androidx.compose.ui.graphics.Color
import org.json.JSONObject

/**
 * A chat wallpaper. [kind] is "theme" (the palette gradient), "pattern" ([value] = pattern id),
 * "snow", "solid" ([value] = ARGB hex) or "photo" ([value] = version stamp of the saved JPEG).
 * [blur] is in dp, [dim] the alpha of the black scrim.
 */
data class Wallpaper(
    val kind: String = "theme",
    val value: String = "",
    val blur: Float = 0f,
    val dim: Float = 0f,
) {
    fun toJson(): String = JSONObject()
        .put("kind", kind).put("value", value)
        .put("blur", blur.toDouble()).put("dim", dim.toDouble())
        .toString()

    companion object {
        /** The solid swatches offered in Settings → Appearance. */
        val solids = listOf(
            Color(0xFF050B14), Color(0xFF0F172A), Color(0xFF1E293B), Color(0xFF14532D),
            Color(0xFF312E81), Color(0xFF4A044E), Color(0xFF7C2D12), Color(0xFFE2E8F0),
        )

        /** Null for null or unparsable JSON. */
        fun fromJson(s: String?): Wallpaper? = s?.let {
            runCatching {
                val o = JSONObject(it)
                Wallpaper(
                    o.optString("kind", "theme"), o.optString("value", ""),
                    o.optDouble("blur", 0.0).toFloat(), o.optDouble("dim", 0.0).toFloat(),
                )
            }.getOrNull()
        }
    }
}
