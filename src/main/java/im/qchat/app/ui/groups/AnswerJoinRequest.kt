package im.qchat.app.ui.groups

import im.qchat.app.data.groups.JoinRequester

/** Approves or declines [requester]'s join request. */
internal suspend fun answerJoinRequest(
    vm: InviteLinkViewModel,
    requester: JoinRequester,
    approve: Boolean,
) {
    // Nothing is caught here, so a failure from answer reaches the caller.
    vm.answer(requester, approve)
}
