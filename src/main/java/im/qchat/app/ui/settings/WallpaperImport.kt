package im.qchat.app.ui.settings

import android.content.Context
import android.net.Uri
import im.qchat.app.ui.theme.Wallpaper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Import a wallpaper: read the chosen photo on the IO dispatcher, then clear
 * the busy flag and either point the wallpaper at the photo or report an error.
 */
internal suspend fun pickWallpaperImport(
    w: Wallpaper,
    context: Context,
    source: Uri,
    peerHex: String?,
    onChange: (Wallpaper) -> Unit,
    onError: (String?) -> Unit,
    onBusy: (Boolean) -> Unit,
) {
    // Only the file read runs on the IO dispatcher. The callbacks below run back on the caller's
    // context.
    val saved = withContext(Dispatchers.IO) {
        importWallpaper(context, source, peerHex)
    }
    // The busy flag is cleared before either branch, so success and failure both end the busy
    // state.
    onBusy(false)
    if (saved) {
        // A successful import clears any error shown by an earlier attempt.
        onError(null)
        // The current time as the photo's stamp.
        onChange(w.copy("photo", System.currentTimeMillis().toString()))
    } else {
        onError("Couldn't open that photo. Try another one.")
    }
}
