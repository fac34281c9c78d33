package im.qchat.app.ui.groups

/** Navigation hooks so the screen stays pure UI. */
class GroupInfoActions(
    val onBack: () -> Unit,
    /** Open the conversation with a member. */
    val onOpenChat: (peerId: String, title: String) -> Unit,
    /** Open a member's profile. */
    val onOpenContact: (peerId: String) -> Unit,
    /** Open another group. */
    val onOpenGroup: (groupId: String) -> Unit,
    /** The group is no longer available to us. */
    val onLeftGroup: () -> Unit,
    val onOpenInviteLink: (String) -> Unit = {},
)
