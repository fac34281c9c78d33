package im.qchat.app.ui.groups

/** Resets the group's invite link. */
internal suspend fun resetInviteLink(vm: InviteLinkViewModel) {
    // Nothing is caught here, so a failure from reset reaches the caller.
    vm.reset()
}
