/*
 * Publishes tier styles keyed by tier name, starting from TierDefaults. Construction starts the
 * first background fetch, and reload can be called again later. A fetch replaces the map only with
 * a non-empty result.
 */
package im.qchat.app.data

import im.qchat.core.QClient
import im.qchat.core.TierStyle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Loads the tier catalog from [QClient] and exposes it as a hot StateFlow keyed
 * by `tier`. Starts from [TierDefaults] and keeps them until a non-empty catalog
 * arrives.
 */
class TierCatalog(private val client: QClient) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _styles = MutableStateFlow(TierDefaults.byTier)
    val styles: StateFlow<Map<String, TierStyle>> = _styles

    init { reload() }

    fun reload() {
        scope.launch {
            val list = runCatching { client.tierCatalog() }.getOrNull()
            // A failed fetch yields null, so failures and empty catalogs keep the current map.
            if (!list.isNullOrEmpty()) _styles.value = byTier(list)
        }
    }

    /**
     * associateBy keeps insertion order, so the map iterates in sort order. If a tier name
     * repeats, the entry that sorts last wins.
     */
    companion object {
        /** Sort by `(sort, tier)` and key by `tier`. */
        fun byTier(list: List<TierStyle>): Map<String, TierStyle> =
            list.sortedWith(compareBy({ it.sort }, { it.tier })).associateBy { it.tier }
    }
}
