package im.qchat.app.ui.settings

import android.content.Context
import android.content.SharedPreferences
import im.qchat.app.ui.theme.BubbleStyle
import im.qchat.app.ui.theme.QFont
import im.qchat.app.ui.theme.QTextScales
import im.qchat.app.ui.theme.Wallpaper
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Persists and exposes appearance choices (theme, accent, bubble style, wallpapers, app icon,
 * font / text scale / weight) via SharedPreferences + StateFlows.
 *
 * Wallpapers reference a per-chat JPEG in filesDir/wallpapers, with the global wallpaper spec
 * serialized in one pref and per-chat specs in prefs keyed by the contact hex.
 */
class AppearancePrefs(private val sp: SharedPreferences) {

    private val _themeId = MutableStateFlow(sp.getString(K_THEME, "quantum") ?: "quantum")
    val themeId: StateFlow<String> = _themeId

    /**
     * The accent is stored as unsigned hex, so it is parsed as a Long and then narrowed to Int.
     * This keeps colours with a high alpha bit: "ff112233" becomes 4279312947, which becomes
     * -15654349. A malformed string gives null.
     */
    private val _accentOverride = MutableStateFlow(sp.getString(K_ACCENT, null)?.toLongOrNull(16)?.toInt())
    val accentOverride: StateFlow<Int?> = _accentOverride

    private val _bubbleStyle = MutableStateFlow(readBubble())
    val bubbleStyle: StateFlow<BubbleStyle> = _bubbleStyle

    private val _wallpaper =
        MutableStateFlow(Wallpaper.fromJson(sp.getString(K_WALLPAPER, null)) ?: Wallpaper())
    val wallpaper: StateFlow<Wallpaper> = _wallpaper

    private val _chatWallpapers = MutableStateFlow(readChatWallpapers())
    val chatWallpapers: StateFlow<Map<String, Wallpaper>> = _chatWallpapers

    private val _appIcon = MutableStateFlow(sp.getString(K_ICON, "quantum") ?: "quantum")
    val appIcon: StateFlow<String> = _appIcon

    private val _fontFamily = MutableStateFlow(sp.getString(K_FONT, QFont.System.id) ?: QFont.System.id)
    val fontFamily: StateFlow<String> = _fontFamily

    // Snap the stored scale to the nearest supported step.
    private val _textScale = MutableStateFlow(
        sp.getFloat(K_SCALE, 1f).let { f -> QTextScales.minBy { kotlin.math.abs(it - f) } }
    )
    val textScale: StateFlow<Float> = _textScale

    private val _fontWeight = MutableStateFlow(sp.getString(K_WEIGHT, "regular") ?: "regular")
    val fontWeight: StateFlow<String> = _fontWeight

    private val _scaleChatOnly = MutableStateFlow(sp.getBoolean(K_CHAT_ONLY, false))
    val scaleChatOnly: StateFlow<Boolean> = _scaleChatOnly

    fun setTheme(id: String) {
        // apply() writes to disk asynchronously. The flow is updated at once, so observers see the
        // change before it is persisted.
        sp.edit().putString(K_THEME, id).apply(); _themeId.value = id
    }

    fun setAccent(argb: Int?) {
        sp.edit().apply {
            // toUInt() avoids a leading minus sign. Opaque black, -16777216, is written as
            // "ff000000", which the Long parse at load reads back to the same bits.
            if (argb == null) remove(K_ACCENT) else putString(K_ACCENT, argb.toUInt().toString(16))
        }.apply()
        _accentOverride.value = argb
    }

    fun setBubbleStyle(b: BubbleStyle) {
        sp.edit().putString(K_BUBBLE_STYLE, b.kind)
            .putInt(K_BUBBLE_RADIUS, b.radius.coerceIn(BubbleStyle.MIN_RADIUS, BubbleStyle.MAX_RADIUS))
            .putBoolean(K_BUBBLE_TAIL, b.tail).apply()
        _bubbleStyle.value = b
    }

    /**
     * Set or clear the wallpaper. [peerHex] = null updates the app-wide default; a hex updates
     * just that chat (removing its entry when set back to null). The matching photo file is
     * deleted unless the new wallpaper is a photo.
     */
    fun setWallpaper(context: Context, peerHex: String?, w: Wallpaper?) {
        if (peerHex == null) {
            // Clearing the global wallpaper writes the default wallpaper's JSON rather than
            // removing the key.
            sp.edit().putString(K_WALLPAPER, (w ?: Wallpaper()).toJson()).apply()
            _wallpaper.value = w ?: Wallpaper()
        } else {
            sp.edit().apply {
                if (w == null) remove("$K_WALLPAPER.$peerHex") else putString("$K_WALLPAPER.$peerHex", w.toJson())
            }.apply()
            _chatWallpapers.value = _chatWallpapers.value.toMutableMap().also { m ->
                if (w == null) m.remove(peerHex) else m[peerHex] = w
            }
        }
        // A null wallpaper also counts as "not a photo", so clearing deletes the JPEG. With a null
        // peerHex this deletes global.jpg.
        if (w?.kind != "photo") {
            wallpaperFile(context, peerHex).delete()
        }
    }

    /**
     * Delete a departed contact's wallpaper pref and photo file, and clear it from the
     * in-memory StateFlow.
     */
    fun forgetChat(context: Context, peerHex: String) {
        // If there is no pref entry, setWallpaper is skipped. That keeps the map flow from being
        // reassigned for an unknown contact.
        if (_chatWallpapers.value.containsKey(peerHex)) {
            setWallpaper(context, peerHex, null)          // removes pref + deletes the photo file + clears the flow
        } else {
            wallpaperFile(context, peerHex).delete()      // no pref entry; just drop any stray file
        }
    }

    fun setAppIcon(id: String) {
        sp.edit().putString(K_ICON, id).apply(); _appIcon.value = id
    }

    // --- Theme text (font / scale / weight) ---

    fun setFontFamily(id: String) { sp.edit().putString(K_FONT, id).apply(); _fontFamily.value = id }
    /**
     * The value is stored as given. Snapping to the nearest QTextScales step happens only when the
     * prefs are next loaded.
     */
    fun setTextScale(v: Float) { sp.edit().putFloat(K_SCALE, v).apply(); _textScale.value = v }
    fun setFontWeight(v: String) { sp.edit().putString(K_WEIGHT, v).apply(); _fontWeight.value = v }
    fun setScaleChatOnly(v: Boolean) { sp.edit().putBoolean(K_CHAT_ONLY, v).apply(); _scaleChatOnly.value = v }

    /** Reset only the font / scale / weight / chat-only flag back to their defaults. */
    fun resetText() {
        sp.edit().remove(K_FONT).remove(K_SCALE).remove(K_WEIGHT).remove(K_CHAT_ONLY).apply()
        _fontFamily.value = QFont.System.id
        _textScale.value = 1f
        _fontWeight.value = "regular"
        _scaleChatOnly.value = false
    }

    /**
     * Reset everything appearance: clears the theme / accent / bubble / global wallpaper keys and
     * the text settings, falling back to the defaults, and removes the global wallpaper photo
     * file. Per-chat wallpapers are kept.
     */
    fun resetAll(context: Context) {
        sp.edit()
            .remove(K_THEME).remove(K_ACCENT)
            .remove(K_BUBBLE_STYLE).remove(K_BUBBLE_RADIUS).remove(K_BUBBLE_TAIL)
            .remove(K_WALLPAPER)
            .apply()
        // These must match the fallbacks used when the fields are first read, or a reset would
        // differ from a fresh install.
        _themeId.value = "quantum"
        _accentOverride.value = null
        _bubbleStyle.value = BubbleStyle()
        _wallpaper.value = Wallpaper()
        // Only global.jpg is removed; per-chat photo files are left in place.
        wallpaperFile(context, null).delete()
        resetText()
    }

    private fun readBubble() = BubbleStyle(
        sp.getString(K_BUBBLE_STYLE, "glass") ?: "glass",
        sp.getInt(K_BUBBLE_RADIUS, 18).coerceIn(BubbleStyle.MIN_RADIUS, BubbleStyle.MAX_RADIUS),
        sp.getBoolean(K_BUBBLE_TAIL, true),
    )

    /**
     * Per-chat wallpapers use keys of the form "wallpaper.<hex>". The bare global key has no dot,
     * so it is excluded. Entries that are not strings, or whose JSON does not parse, are dropped.
     */
    private fun readChatWallpapers(): Map<String, Wallpaper> =
        sp.all.mapNotNull { (k, v) ->
            if (!k.startsWith("$K_WALLPAPER.")) null
            else Wallpaper.fromJson(v as? String)?.let { k.removePrefix("$K_WALLPAPER.") to it }
        }.toMap()

    companion object {
        private const val K_THEME = "theme"
        private const val K_ACCENT = "accent"
        private const val K_BUBBLE_STYLE = "bubbleStyle"
        private const val K_BUBBLE_RADIUS = "bubbleRadius"
        private const val K_BUBBLE_TAIL = "bubbleTail"
        private const val K_WALLPAPER = "wallpaper"
        private const val K_ICON = "appIcon"
        private const val K_FONT = "fontFamily"
        private const val K_SCALE = "textScale"
        private const val K_WEIGHT = "fontWeight"
        private const val K_CHAT_ONLY = "scaleChatOnly"

        /**
         * Wallpaper JPEG path for a chat (or the global default when [peerHex] is null),
         * keyed by the contact hex.
         */
        fun wallpaperFile(context: Context, peerHex: String?): File {
            val dir = File(context.filesDir, "wallpapers")
            return File(dir, "${peerHex ?: "global"}.jpg")
        }
    }
}
