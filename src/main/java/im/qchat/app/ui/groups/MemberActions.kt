package im.qchat.app.ui.groups

/**
 * Which member-menu rows to offer.
 */
data class MemberActions(
    val message: Boolean,
    val makeAdmin: Boolean,
    val removeAdmin: Boolean,
    val remove: Boolean,
)
