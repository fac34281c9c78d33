package im.qchat.app.data.groups

import im.qchat.core.JoinRequestStatus

/** Where this account's request to join through a link stands. */
enum class AskState { NotAsked, Pending, Approved, Declined, Joined, LinkGone }

fun JoinRequestStatus.toApp(): AskState = when (this) {
    JoinRequestStatus.NOT_ASKED -> AskState.NotAsked
    JoinRequestStatus.PENDING -> AskState.Pending
    JoinRequestStatus.APPROVED -> AskState.Approved
    JoinRequestStatus.DECLINED -> AskState.Declined
    JoinRequestStatus.JOINED -> AskState.Joined
    JoinRequestStatus.LINK_GONE -> AskState.LinkGone
}
