package im.qchat.app.data.groups

import java.util.Locale

/** Group size caps by licence tier: 100 without a paid plan, 1000 with one. */
object GroupLimits {
    fun capForTier(tier: String?): Int =
        when (tier?.trim()?.lowercase(Locale.ROOT)) {
            null, "", "free" -> 100
            else -> 1000
        }
}
