package im.qchat.app.ui.chats

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Recent media from the device library: the current library [access], the loaded [items],
 * and whether a first load has finished ([loaded]). [request] runs [launch] unless access
 * was [refused], in which case it opens this app's settings page.
 */
@Stable
internal class RecentMediaState(private val context: Context) {
    var access by mutableStateOf(mediaAccess(context))
        private set
    var items by mutableStateOf<List<PickedMedia>>(emptyList())
        private set
    var loaded by mutableStateOf(false)
        private set
    var refused by mutableStateOf(false)
        internal set

    internal var launch: () -> Unit = {}

    suspend fun refresh() {
        access = mediaAccess(context)
        // Loading runs on the IO dispatcher. If it throws, items keep their old value and loaded
        // stays false.
        items = withContext(Dispatchers.IO) { loadRecentMedia(context) }
        loaded = true
    }

    fun request() {
        if (refused) {
            // A failure to open the settings page is swallowed, so request never throws.
            runCatching {
                // NEW_TASK is required because context is a plain Context, which may not be an
                // Activity.
                context.startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", context.packageName, null),
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
        } else {
            launch()
        }
    }
}
