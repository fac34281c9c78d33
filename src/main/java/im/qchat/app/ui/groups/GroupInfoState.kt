package im.qchat.app.ui.groups

import im.qchat.app.data.groups.GroupContact
import im.qchat.app.data.groups.GroupDetails
import im.qchat.app.data.groups.GroupMember
import im.qchat.app.data.groups.NotAddedMember

data class GroupInfoState(
    val loading: Boolean = true,
    val group: GroupDetails? = null,
    val memberQuery: String = "",
    val busy: Boolean = false,
    val error: String? = null,
    /** Contacts the caller may add. */
    val addable: List<GroupContact> = emptyList(),
    /** Members that could not be added. */
    val notAdded: List<NotAddedMember> = emptyList(),
) {
    /** Members whose title or username contains the query (a leading "@" is ignored). */
    val members: List<GroupMember>
        get() {
            val g = group ?: return emptyList()
            // Trim before dropping "@", so "  @Ann " becomes "ann" and matches title or username.
            val q = memberQuery.trim().removePrefix("@").lowercase()
            // A blank query, or just "@", keeps every member in original order.
            if (q.isEmpty()) return g.members
            return g.members.filter {
                // Members without a username match on title alone.
                it.title.lowercase().contains(q) || (it.username?.lowercase()?.contains(q) == true)
            }
        }

    /** Free places left under the member cap, never negative. */
    val roomLeft: Int get() = group?.let { (it.memberCap - it.memberCount).coerceAtLeast(0) } ?: 0
}
