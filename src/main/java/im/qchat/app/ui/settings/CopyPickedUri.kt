package im.qchat.app.ui.settings

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Copy the SAF-picked backup to app storage, off the main thread, → path (or null). */
internal suspend fun copyPickedUri(context: Context, uri: Uri): String? =
    withContext(Dispatchers.IO) { copyIntoApp(context, uri) }
