package im.qchat.app.data.groups

import kotlinx.coroutines.flow.Flow

/**
 * Groups as the screens see them: ids cross as hex strings. [changes] emits the id of each
 * group that changed.
 */
interface GroupsRepository {
    val changes: Flow<String>

    /** Contacts that can be added to a group. */
    suspend fun contacts(): List<GroupContact>

    /** The most members a group may have on this account's plan. */
    suspend fun myMemberCap(): Int

    suspend fun createGroup(
        title: String,
        description: String,
        photoPath: String?,
        settings: GroupSettings,
        memberAccountIds: List<String>,
    ): CreatedGroup

    /** The group, or null when it is unknown. */
    suspend fun group(id: String): GroupDetails?

    /** Adds [accounts]; returns those that could not be added. */
    suspend fun addMembers(id: String, accounts: List<String>): List<NotAddedMember>

    /** Tries the pending members again; returns those still not added. */
    suspend fun retryPending(id: String): List<NotAddedMember>

    suspend fun removeMember(id: String, account: String)

    suspend fun setAdmin(id: String, account: String, admin: Boolean)

    /** A null [title] or [description] leaves it unchanged. */
    suspend fun editInfo(id: String, title: String?, description: String?)

    suspend fun setPhoto(id: String, photoPath: String?)

    suspend fun setSettings(id: String, settings: GroupSettings)

    suspend fun setMuted(id: String, untilMs: ULong)

    suspend fun leave(id: String)

    suspend fun deleteChat(id: String)

    /** Repairs the group; returns the id of the repaired group. */
    suspend fun repair(id: String): String

    /** Who has read message [messageId] of group [groupId]. */
    suspend fun readBy(groupId: String, messageId: Long): GroupReadBy

    /** Answers an invitation to the group. */
    suspend fun respondInvite(id: String, action: GroupInviteAction)
}
