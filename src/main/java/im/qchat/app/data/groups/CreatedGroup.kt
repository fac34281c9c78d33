package im.qchat.app.data.groups

/** A newly created group's id plus the members that couldn't be added. */
data class CreatedGroup(val id: String, val notAdded: List<NotAddedMember> = emptyList())
