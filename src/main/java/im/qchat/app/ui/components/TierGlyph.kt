package im.qchat.app.ui.components

/**
 * A badge glyph, resolved by name through [Companion.of].
 */
enum class TierGlyph {
    Check, Star, Crown, Diamond, Bolt, Shield, Heart, Flame;

    companion object {
        /** Resolve a glyph name, falling back to [Check] for anything unknown. */
        fun of(name: String?): TierGlyph {
            // A null name stays null, matches no glyph and falls back to Check.
            val n = name?.trim()
            return values().firstOrNull { it.name.equals(n, ignoreCase = true) } ?: Check
        }
    }
}
