package im.qchat.app.ui.groups

import im.qchat.app.data.groups.GroupAccess
import im.qchat.app.data.groups.GroupInviteAction

/** One thing the group info page asks its screen to do. */
sealed class GroupOp {
    /** Try adding the members still waiting again. */
    data object RetryPending : GroupOp()

    /** Answer the invitation to this group. */
    data class Invite(val action: GroupInviteAction) : GroupOp()

    /** Open the group this one moved to. */
    data object OpenMovedTo : GroupOp()

    /** A waiting member; [cancel] drops them from the group. */
    data class Pending(val accountId: String, val cancel: Boolean) : GroupOp()

    /** Re-send the group key, starting with [accountId]. */
    data class RepairTo(val accountId: String) : GroupOp()

    /** Whether members added from now on are admins. */
    data class SetPolicy(val newMembersAreAdmins: Boolean) : GroupOp()

    /** Change who may edit info, add members or send; a null leaves that one as it is. */
    data class Access(
        val editInfo: GroupAccess? = null,
        val addMembers: GroupAccess? = null,
        val send: GroupAccess? = null,
    ) : GroupOp()

    /** Set the disappearing-messages timer, in seconds (0 = off). */
    data class Timer(val seconds: UInt, val label: String?) : GroupOp()
}
