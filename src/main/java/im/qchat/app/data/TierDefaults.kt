/*
 * Four built-in tier styles, arranged into the same tier-keyed map that TierCatalog later
 * replaces.
 */
package im.qchat.app.data

import im.qchat.core.TierStyle

/**
 * Fallback tier appearance, used until the tier catalog has been loaded.
 */
object TierDefaults {
    val free = TierStyle("free", "Free", "#94A3B8", null, "check", false, false, 0)
    val pro = TierStyle("pro", "Pro", "#0EA5E9", null, "check", true, true, 10)
    val business = TierStyle("business", "Business", "#F5B942", "#F59E0B", "star", true, true, 20)
    val elite = TierStyle("elite", "Elite", "#A78BFA", "#7DD3FC", "crown", true, true, 30)

    /**
     * Built through TierCatalog.byTier so the defaults iterate in the same order as a loaded
     * catalog.
     */
    val byTier: Map<String, TierStyle> = TierCatalog.byTier(listOf(free, pro, business, elite))
}
