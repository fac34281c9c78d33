/*
 * Holds what one row in a group list shows: title, avatar, counts, last line, mute, pin and status
 * flags.
 */
package im.qchat.app.ui.groups

import im.qchat.app.data.groups.GroupStatus

/**
 * As a data class, two rows with identical fields compare equal.
 */
data class GroupRowItem(
    val id: String, val title: String, val avatarPath: String?, val memberCount: Int,
    val unread: Int, val lastAt: Long, val lastLine: String?,
    val mutedUntil: ULong = 0uL, val pinned: Boolean = false,
    val request: Boolean = false, val status: GroupStatus = GroupStatus.Active,
)
