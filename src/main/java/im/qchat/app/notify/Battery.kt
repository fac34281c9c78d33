package im.qchat.app.notify

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

/**
 * Checks and requests the battery optimization exemption.
 */
object Battery {
    /**
     * A missing PowerManager counts as not exempt.
     */
    fun unrestricted(context: Context): Boolean =
        context.getSystemService(PowerManager::class.java)
            ?.isIgnoringBatteryOptimizations(context.packageName) == true

    fun request(context: Context) {
        val direct = Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:${context.packageName}"),
        )
        // If the direct request can't be opened, fall back to the optimization settings list.
        val fallback = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        // startActivity throws when nothing handles the intent, which triggers the fallback. Every
        // Throwable is caught, so this never fails.
        try {
            context.startActivity(direct)
        } catch (_: Throwable) {
            try {
                context.startActivity(fallback)
            } catch (_: Throwable) {
                // No settings screen to open.
            }
        }
    }
}
