/*
 * Builds the user-facing licence strings and the renew link. banner picks a message from the
 * licence state and its daysLeft. suspended reads the raw status so that EXPIRED banners and
 * blocked-action messages can show the support text instead of a renew prompt. openRenew resolves
 * the username, builds the URL with renewUri and launches a browser.
 */
package im.qchat.app.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import im.qchat.core.LicenceState
import im.qchat.core.License
import im.qchat.core.QClient

/** Licence banner and blocked-action strings + renew link. */
object LicenceText {
    fun banner(l: License?): String? {
        l ?: return null
        val d = l.daysLeft
        return when (l.state) {
            // Active licences get a banner only in their final week (0 to 7 days). Null or larger
            // day counts show nothing.
            LicenceState.ACTIVE -> when {
                d == 0L -> "Your licence ends today"
                d == 1L -> "Your licence ends in 1 day"
                d != null && d in 2..7 -> "Your licence ends in $d days"
                else -> null
            }
            // In grace, a null daysLeft is treated like zero, as the last day.
            LicenceState.GRACE -> when (d) {
                null, 0L -> "Licence ended — last day before read-only"
                1L -> "Licence ended — 1 day left before read-only"
                else -> "Licence ended — $d days left before read-only"
            }
            LicenceState.EXPIRED ->
                if (suspended(l)) SUSPENDED else "Licence expired — read-only"
        }
    }

    const val SUSPENDED = "Licence suspended — read-only. Contact support@messenger.example"

    /**
     * A null licence counts as not suspended.
     */
    fun suspended(l: License?): Boolean = l?.status == "suspended" || l?.status == "revoked"

    /**
     * Returns the caller's renew message unless the licence is suspended or revoked.
     */
    fun blocked(l: License?, renew: String): String = if (suspended(l)) SUSPENDED else renew

    const val SEND_BLOCKED = "Renew to send messages"
    const val ATTACH_BLOCKED = "Renew your licence to send files"
    const val CALLS_BLOCKED = "Renew your licence to make calls"
    const val SUPPORT_EMAIL = "support@messenger.example"

    /** URL to renew/change plan; a missing or `free` tier defaults to `pro`. */
    fun renewUri(username: String?, tier: String?): Uri {
        val base = "https://messenger.example".trimEnd('/')
        val b = Uri.parse("$base/buy/").buildUpon()
            .appendQueryParameter("mode", "account")
        if (username != null) b.appendQueryParameter("username", username)
        // Null or free becomes pro. Other tiers, such as business, pass through unchanged.
        b.appendQueryParameter("tier", tier?.takeIf { it != "free" } ?: "pro")
        return b.build()
    }

    /** Open the renew page in the system browser. */
    fun openRenew(context: Context, client: QClient, license: License?): Boolean {
        // If the username lookup fails, the parameter is left out and the link still opens.
        val username = runCatching { client.username() }.getOrNull()
        // Reports false when startActivity throws, for example when no browser can handle the
        // intent.
        return runCatching {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, renewUri(username, license?.tier)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }.isSuccess
    }
}
