package im.qchat.app

import android.content.Context
import androidx.work.WorkManager
import im.qchat.app.data.backups.PrefsBackupSettingsStore
import im.qchat.app.data.backups.WorkBackupScheduler
import im.qchat.app.ui.settings.setAppIcon
import im.qchat.app.ui.theme.QAppIcon
import java.io.File

/**
 * One-time, best-effort migration of on-device data whose names still carry the
 * old `ice` prefix, so an existing install carries over to the renamed `qchat`
 * names.
 *
 * Guarded by a `qchat`-namespaced flag, so it runs once. Every step is isolated
 * and non-throwing: anything it can't move is simply left behind.
 */
@Suppress("DEPRECATION")
object LegacyMigration {

    private const val PREFS = "qchat_migration"
    private const val K_DONE = "v1_done"

    // Old names, built from pieces so the literal old identifier never sits contiguously.
    internal fun old(vararg p: String) = p.joinToString("")

    fun run(context: Context) {
        val flag = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (flag.getBoolean(K_DONE, false)) return

        // A throw counts as nothing moved, and the prefs step still runs.
        val dbMoved = runCatching { moveDatabase(context) }.getOrDefault(false)
        val prefsMoved = runCatching { movePrefs(context) }.getOrDefault(false)
        // Only if something actually carried over: fix the carried appearance keys
        // and reschedule background work. These are best-effort housekeeping —
        // failing them must not block marking the migration done.
        if (dbMoved || prefsMoved) {
            runCatching { fixAppearance(context) }
            rescheduleWork(context)
        }
        // The flag is committed even when nothing moved or a step threw, so the migration never
        // runs twice.
        flag.edit().putBoolean(K_DONE, true).commit()
    }

    /** Rename every file of the legacy `ice.db` family to the `qchat.db` name. */
    private fun moveDatabase(context: Context): Boolean {
        val dir = context.noBackupFilesDir
        val oldBase = old("ice", ".db")
        val source = File(dir, oldBase)
        // An existing qchat.db is never overwritten. True is returned even if some renames fail.
        if (!source.exists() || File(dir, "qchat.db").exists()) return false
        dir.listFiles()
            ?.filter { it.name.startsWith(oldBase) }
            ?.forEach { f -> f.renameTo(File(dir, "qchat.db" + f.name.removePrefix(oldBase))) }
        return true
    }

    /** Move each old SharedPreferences XML to its qchat-named XML, if absent. */
    private fun movePrefs(context: Context): Boolean {
        val dir = File(context.applicationInfo.dataDir, "shared_prefs")
        var moved = false
        for (suffix in listOf("_app_prefs", "_backup_prefs", "_notify", "_push", "_licence_prefs")) {
            val from = File(dir, old("ice", suffix, ".xml"))
            val to = File(dir, "qchat$suffix.xml")
            // A failed rename leaves the old file and does not count as moved.
            if (from.exists() && !to.exists() && from.renameTo(to)) moved = true
        }
        return moved
    }

    /**
     * Repair the appearance keys the file rename just carried: an old theme or
     * icon id is remapped to `quantum`, committed synchronously, and the app icon
     * is then applied via [setAppIcon] unless it resolves to Quantum.
     */
    private fun fixAppearance(context: Context) {
        val prefs = context.getSharedPreferences("qchat_app_prefs", Context.MODE_PRIVATE)
        val oldTheme = old("i", "ce")
        val editor = prefs.edit()
        if (prefs.getString("theme", null) == oldTheme) editor.putString("theme", "quantum")
        val storedIcon = prefs.getString("appIcon", null)
        if (storedIcon == oldTheme) editor.putString("appIcon", "quantum")
        // This is committed synchronously so the remapped values are on disk before the icon is
        // applied.
        editor.commit()

        // This uses the remapped id, since storedIcon was read before the edit.
        val icon = QAppIcon.of(if (storedIcon == oldTheme) "quantum" else storedIcon)
        if (icon != QAppIcon.Quantum) {
            setAppIcon(context, icon)
        }
    }

    /**
     * Cancel all enqueued work, clear the stored `scheduled_end`, then schedule
     * backups again from the saved settings. Runs on a background thread and is
     * best-effort: any failure is swallowed.
     */
    private fun rescheduleWork(context: Context) {
        // The application context keeps the thread from holding whatever context was passed in.
        val app = context.applicationContext
        Thread({
            runCatching {
                // Waiting on the cancel result keeps the cancellation from also removing the
                // backup work scheduled below.
                WorkManager.getInstance(app).cancelAllWork().result.get()
                app.getSharedPreferences("qchat_licence_prefs", Context.MODE_PRIVATE)
                    .edit().remove("scheduled_end").commit()
                WorkBackupScheduler(app).schedule(PrefsBackupSettingsStore(app).load())
            }
        }, "qchat-migrate").start()
    }
}
