package im.qchat.app.data.groups

/** Who read a group message: [readers] out of [of] members; [available] is false when receipts are off. */
data class GroupReadBy(
    val readers: List<Reader>,
    val of: Int,
    val available: Boolean,
) {
    data class Reader(val member: GroupMember, val readAt: Long)
}
