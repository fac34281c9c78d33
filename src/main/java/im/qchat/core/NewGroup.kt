package im.qchat.core

/** What a new group starts with. */
data class NewGroup(
    var title: String,
    var description: String,
    var avatarPath: String?,
    var settings: GroupSettings,
    var members: List<ByteArray>,
) {
    companion object
}
