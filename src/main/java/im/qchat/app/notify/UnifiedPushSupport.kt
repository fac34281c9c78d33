/*
 * Wraps the UnifiedPush connector so that no call here throws: it lists distributors, names them,
 * reports and saves the chosen one, and registers or unregisters the single default instance. Only
 * a failed register call is reported, to Push.
 */
package im.qchat.app.notify

import android.content.Context
import org.unifiedpush.android.connector.UnifiedPush

/**
 * Help users select a UnifiedPush distributor and start/stop their endpoint.
 */
object UnifiedPushSupport {
    private const val DEFAULT_INSTANCE = "default"

    fun distributors(context: Context): List<String> {
        val installed = runCatching { UnifiedPush.getDistributors(context) }.getOrDefault(emptyList())
        // Drops this app's own package, so it is never offered as a distributor.
        return installed.filterNot { it == context.packageName }
    }

    fun label(context: Context, pkg: String): String =
        runCatching {
            val pm = context.packageManager
            pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
        }.getOrDefault(pkg)

    fun current(context: Context): String? {
        val installed = distributors(context)
        return runCatching {
            // The acknowledged distributor wins over the saved one, and either is discarded if it
            // is not in the filtered installed list.
            UnifiedPush.getAckDistributor(context) ?: UnifiedPush.getSavedDistributor(context)
        }.getOrNull()?.takeIf { it in installed }
    }

    fun choose(context: Context, pkg: String) {
        runCatching { UnifiedPush.saveDistributor(context, pkg) }
    }

    fun register(context: Context) {
        runCatching { UnifiedPush.register(context, instance = DEFAULT_INSTANCE, messageForDistributor = "Q Chat") }
            .onFailure { Push.onUnifiedPushFailed(context) }
    }

    fun stop(context: Context) {
        // Without a saved distributor there is nothing to tear down, and each later step is still
        // tried if the one before it throws.
        if (runCatching { UnifiedPush.getSavedDistributor(context) }.getOrNull() == null) return
        runCatching { UnifiedPush.unregister(context, instance = DEFAULT_INSTANCE) }
        runCatching { UnifiedPush.removeDistributor(context) }
    }
}
