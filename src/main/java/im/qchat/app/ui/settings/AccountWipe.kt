package im.qchat.app.ui.settings

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.work.WorkManager
import im.qchat.app.data.Core
import im.qchat.app.data.DbKey
import im.qchat.app.notify.ConnectionService
import java.io.File
import kotlin.io.deleteRecursively

/**
 * Wipes all local account data: stops the core, the connection service, pending work
 * and notifications, wipes the database key, deletes files and shared preferences,
 * then relaunches the app and exits the process.
 */
object AccountWipe {
    /**
     * Every step runs in runCatching, so one failing step never stops the rest of the wipe.
     */
    fun wipeAndRestart(context: Context, core: Core) {
        val app = context.applicationContext
        runCatching { core.stop() }
        runCatching { ConnectionService.stop(app) }
        runCatching { WorkManager.getInstance(app).cancelAllWork() }
        runCatching { app.getSystemService(NotificationManager::class.java)?.cancelAll() }
        runCatching { DbKey.wipe(app) }
        // Only the contents are deleted; the directories themselves stay in place.
        listOf(app.noBackupFilesDir, app.filesDir, app.cacheDir).forEach { dir ->
            dir.listFiles()?.forEach { runCatching { it.deleteRecursively() } }
        }
        File(app.applicationInfo.dataDir, "shared_prefs").listFiles()?.forEach {
            // deleteSharedPreferences takes the store name, so the ".xml" file suffix is stripped
            // first.
            runCatching { app.deleteSharedPreferences(it.name.removeSuffix(".xml")) }
        }
        app.packageManager.getLaunchIntentForPackage(app.packageName)?.component?.let {
            app.startActivity(Intent.makeRestartActivityTask(it))
        }
        // Ending the process drops in-memory state such as the cached AppPrefs instance. The
        // process exits even when no launch intent was found.
        Runtime.getRuntime().exit(0)
    }
}
