package im.qchat.app.ui.components

import android.content.Context
import org.json.JSONObject

/**
 * Reads and caches the bundled sticker manifest (`assets/stickers/packs.json`).
 */
object StickerPacks {
    @Volatile private var cached: List<StickerPack>? = null
    @Volatile private var byKey: Map<String, StickerDef> = emptyMap()

    /** The full pack list, loaded once from the APK assets. Safe off the main thread. */
    fun all(context: Context): List<StickerPack> {
        // Fast path without locking. A non-null cached value means byKey was already filled,
        // because byKey is written before cached.
        cached?.let { return it }
        synchronized(this) {
            cached?.let { return it }
            val loaded = load(context)
            // If two stickers share a key, the later one in manifest order wins.
            byKey = loaded.flatMap { it.stickers }.associateBy { it.key }
            // Published last, so a reader that sees cached also sees the filled byKey.
            cached = loaded
            return loaded
        }
    }

    /** Resolve a sticker by its pack + id. */
    fun find(context: Context, packId: String, stickerId: String): StickerDef? {
        // Makes sure the manifest is loaded before the lookup.
        all(context)
        return byKey["$packId/$stickerId"]
    }

    /** Resolve a sticker by its stable [StickerDef.key]. */
    fun byKey(context: Context, key: String): StickerDef? {
        all(context)
        return byKey[key]
    }

    /**
     * Lays packs out for selection: the user's saved [order] (pack `id`s, in the
     * chosen sequence) first, then any packs the saved order does not mention in
     * their manifest order, minus the user's [hidden] ids. A stale saved id
     * (removed pack) is harmlessly ignored.
     */
    fun arranged(
        all: List<StickerPack>,
        order: List<String>,
        hidden: Set<String> = emptySet(),
    ): List<StickerPack> {
        val rank = order.withIndex().associate { (index, id) -> id to index }
        // Unlisted packs rank after every saved id, keeping their manifest order. Example: order
        // ["b","a"] over packs [a,b,c] gives ranks a=1, b=0, c=2+2=4, so the result is b, a, c.
        val sorted = all.withIndex().sortedBy { rank[it.value.id] ?: (order.size + it.index) }
        return sorted.map { it.value }.filter { it.id !in hidden }
    }

    /**
     * Search across emoji + keywords. The query is trimmed and lower-cased; a
     * sticker matches if its emoji equals the query (or contains it, for
     * queries longer than one char), or if every whitespace-separated word is a
     * prefix of one of its keywords or of its id.
     */
    fun search(packs: List<StickerPack>, query: String): List<StickerDef> {
        val q = query.trim().lowercase()
        if (q.isEmpty()) return emptyList()
        // Strip emoji variation selectors (FE0F/FE0E) so a pasted/typed emoji
        // matches a manifest emoji encoded with/without them.
        val qEmoji = stripVariation(q)
        val words = q.split(Regex("\\s+")).filter { it.isNotEmpty() }
        val out = ArrayList<StickerDef>()
        for (p in packs) {
            for (s in p.stickers) {
                val emojiHit = qEmoji.isNotEmpty() && (
                    stripVariation(s.emoji) == qEmoji ||
                        (qEmoji.length > 1 && stripVariation(s.emoji).contains(qEmoji)))
                if (emojiHit || words.all { w ->
                        s.keywords.any { it.lowercase().startsWith(w) } || s.id.lowercase().startsWith(w) }) {
                    out.add(s)
                }
            }
        }
        // The same sticker can match through more than one pack entry, so keep only the first per
        // key.
        return out.distinctBy { it.key }
    }

    /** Strip emoji presentation variation selectors (FE0F/FE0E). */
    private fun stripVariation(s: String): String =
        s.replace("\ufe0f", "").replace("\ufe0e", "")

    /** Parse the manifest from a JSON string. */
    internal fun parse(json: String): List<StickerPack> {
        val packs = JSONObject(json).optJSONArray("packs") ?: return emptyList()
        return (0 until packs.length()).mapNotNull { i ->
            val p = packs.optJSONObject(i) ?: return@mapNotNull null
            val id = p.optString("id").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val items = p.optJSONArray("stickers")
            val stickers = (0 until (items?.length() ?: 0)).mapNotNull { j ->
                val s = items!!.optJSONObject(j) ?: return@mapNotNull null
                val sid = s.optString("id").takeIf { it.isNotBlank() } ?: return@mapNotNull null
                val kw = s.optJSONArray("keywords")
                StickerDef(
                    packId = id,
                    id = sid,
                    file = s.optString("file").ifBlank { "$sid.webp" },
                    emoji = s.optString("emoji"),
                    keywords = (0 until (kw?.length() ?: 0))
                        .map { k -> kw!!.optString(k) }
                        .filter { it.isNotBlank() },
                )
            }
            StickerPack(
                id = id,
                name = p.optString("name").ifBlank { id },
                tray = p.optString("tray").ifBlank { "tray.webp" },
                stickers = stickers,
            )
        }
    }

    /**
     * Any read or parse failure gives an empty list, and all() caches it for the life of the
     * process.
     */
    private fun load(context: Context): List<StickerPack> = runCatching {
        val text = context.assets.open("stickers/packs.json")
            .bufferedReader()
            .use { it.readText() }
        parse(text)
    }.getOrElse { emptyList() }
}
