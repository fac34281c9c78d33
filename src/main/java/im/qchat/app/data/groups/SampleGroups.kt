/*
 * Holds fixed in-memory sample data: the current user, six contacts, two people who couldn't be
 * added, and one group assembled from them through member() and copy().
 */
package im.qchat.app.data.groups

// ─── Sample data ────────────────────────────────────────────────────

internal object SampleGroups {
    /**
     * Marked isMe, so it stands for the caller; bookClub copies it with the Admin role and leaves
     * this value unchanged.
     */
    val me = GroupMember(
        accountId = "00000000000000000000000000000001",
        username = "frost.fox",
        displayName = "Grey",
        joinedAt = 1,
        isMe = true,
    )

    /**
     * bookClub picks contacts by index, so reordering this list changes who is in that group.
     */
    val contacts: List<GroupContact> = listOf(
        GroupContact("0000000000000000000000000000000a", "alice", "Alice Winter", badge = "pro"),
        GroupContact("0000000000000000000000000000000b", "bob", "Bob Snow"),
        GroupContact("0000000000000000000000000000000c", "carol", "Carol Frost"),
        GroupContact("0000000000000000000000000000000d", "dave", null),
        GroupContact("0000000000000000000000000000000e", "erin.ice", "Erin"),
        GroupContact("0000000000000000000000000000000f", "frank", "Frank North"),
    )

    /**
     * Copies a contact's fields positionally, so their order must match GroupMember's parameters.
     */
    fun member(c: GroupContact, role: GroupRole = GroupRole.Member, joinedAt: Long = 10) =
        GroupMember(c.accountId, c.username, c.displayName, c.avatarPath, c.badge, role, joinedAt)

    /**
     * Neither entry sets willRetry, so both get true from the NeedsUpdate default.
     */
    val waiting: List<NotAddedMember> = listOf(
        NotAddedMember(
            accountId = "00000000000000000000000000000010",
            username = "frost.bot",
            displayName = null,
            reason = NotAddedReason.NeedsUpdate,
        ),
        NotAddedMember(
            accountId = "00000000000000000000000000000011",
            username = "frost.tester",
            displayName = "Tester",
            reason = NotAddedReason.NeedsUpdate,
        ),
    )

    /**
     * The caller and contacts[0] are admins, consistent with myRole; joinedAt runs 1 to 5 across
     * the five members.
     */
    val bookClub = GroupDetails(
        id = "b".repeat(64),
        title = "Book club",
        description = "One book a month. Spoilers after the 20th.",
        settings = GroupSettings(GroupAccess.Admins, GroupAccess.All),
        members = listOf(me.copy(role = GroupRole.Admin), member(contacts[0], role = GroupRole.Admin, joinedAt = 2), member(contacts[1], joinedAt = 3), member(contacts[2], joinedAt = 4), member(contacts[3], joinedAt = 5)),
        myRole = GroupRole.Admin,
        accepted = true,
        canSend = true,
    )
}
