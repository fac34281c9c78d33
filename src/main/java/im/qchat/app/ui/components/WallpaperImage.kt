package im.qchat.app.ui.components

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import im.qchat.app.ui.settings.AppearancePrefs

/** Decode a peer's saved wallpaper as an ImageBitmap, or null if it is missing or can't be decoded. */
internal fun loadWallpaperImage(context: Context, peerHex: String?, maxPx: Int): ImageBitmap? {
    val f = AppearancePrefs.wallpaperFile(context, peerHex)
    // A missing file returns null before decoding; a failed decode also yields null.
    if (!f.exists()) return null
    return decodeUpright(f.path, maxPx)?.asImageBitmap()
}
