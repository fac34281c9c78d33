package im.qchat.app.data.groups

/**
 * A contact for a group. `title` prefers the display name, falling back to the
 * username, then a short id, so it is never blank.
 */
data class GroupContact(
    val accountId: String,
    val username: String? = null,
    val displayName: String? = null,
    val avatarPath: String? = null,
    val badge: String? = null,
    val official: Boolean = false,
) {
    /**
     * With no names, account "abcdef123" gives "Unknown · abcdef".
     */
    val title: String
        get() = displayName ?: username?.let { "@$it" } ?: "Unknown · ${accountId.take(6)}"

    val handle: String?
        get() = username?.let { "@$it" }

    /**
     * Whether this contact matches a search `query`. Empty matches everything.
     * An optional leading `@` is dropped so a typed handle finds the username.
     */
    fun matches(query: String): Boolean {
        // Trimming comes before dropping `@`, so " @ann" finds "ann". A lone "@" becomes empty and
        // matches everything.
        val q = query.trim().removePrefix("@").lowercase()
        if (q.isEmpty()) return true
        return displayName?.lowercase()?.contains(q) == true ||
            username?.lowercase()?.contains(q) == true
    }
}
