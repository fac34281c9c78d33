package im.qchat.app.ui.settings

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import im.qchat.app.ui.components.QToggle
import im.qchat.app.ui.theme.Wallpaper

/**
 * "Use default" toggle: on → follow Settings → Appearance (store `null`);
 * off → this chat's own copy of the global wallpaper, or a blank
 * [Wallpaper] when the global one is a photo.
 */
@Composable
internal fun ColumnScope.ChatWallpaperDefaultRow(
    own: Wallpaper?,
    prefs: AppearancePrefs,
    context: Context,
    peerHex: String,
    global: State<Wallpaper>,
) {
    SettingsRow("Use default", "The wallpaper from Settings → Appearance") {
        // A null own wallpaper means this chat follows the global one.
        val useDefault = own == null
        QToggle(
            checked = useDefault,
            onCheckedChange = remember(prefs, context, peerHex, global) {
                { wantDefault: Boolean ->
                    val next = when {
                        wantDefault -> null
                        // global is read when the toggle is tapped, not when the row was composed.
                        // A photo is not copied into the chat; a blank Wallpaper is stored
                        // instead.
                        global.value.kind != "photo" -> global.value
                        else -> Wallpaper()
                    }
                    prefs.setWallpaper(context, peerHex, next)
                }
            },
            contentDescription = "Use default wallpaper",
        )
    }
}
