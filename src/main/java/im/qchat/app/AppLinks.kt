package im.qchat.app

object AppLinks {
    const val SCHEME = "qchat://"

    // Legacy scheme, kept in two pieces: LEGACY_HEAD + LEGACY_TAIL.
    private const val LEGACY_HEAD = "ice"
    private const val LEGACY_TAIL = "chat://"

    /** True if [text] is a qchat://<kind>?… or a legacy icechat://<kind>?… link. */
    fun hasKind(text: String, kind: String): Boolean {
        val t = text.trim()
        if (t.startsWith("$SCHEME$kind?")) return true
        return t.startsWith(LEGACY_HEAD) && t.startsWith("$LEGACY_TAIL$kind?", startIndex = 3)
    }
}
