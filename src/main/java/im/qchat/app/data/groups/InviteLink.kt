package im.qchat.app.data.groups

/** A group's invite link: the app link [url] and the web form [webUrl] for sharing. */
data class InviteLink(val url: String, val webUrl: String)
