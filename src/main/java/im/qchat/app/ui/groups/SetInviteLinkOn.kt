package im.qchat.app.ui.groups

/** Turns the group's invite link on or off. */
internal suspend fun setInviteLinkOn(vm: InviteLinkViewModel, on: Boolean) {
    // Nothing is caught here, so a failure from setOn reaches the caller.
    vm.setOn(on)
}
