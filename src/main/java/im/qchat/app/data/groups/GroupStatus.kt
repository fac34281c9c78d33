package im.qchat.app.data.groups

/** Where this account stands in a group. */
enum class GroupStatus { Active, Left, Removed, Broken }
