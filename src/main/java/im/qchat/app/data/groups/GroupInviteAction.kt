package im.qchat.app.data.groups

/** An answer to a group invitation. */
enum class GroupInviteAction { Join, Delete, Block }
