package im.qchat.app.data.groups

/** What an invite link resolves to. */
data class LinkPreview(
    val title: String,
    val memberCount: Int,
    val photoPath: String? = null,
    val status: AskState = AskState.NotAsked,
    val groupId: String? = null,
)
