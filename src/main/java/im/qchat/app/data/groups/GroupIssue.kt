package im.qchat.app.data.groups

/** A problem that keeps this device from reading the group. */
enum class GroupIssue { None, BadCommit, AwayTooLong }
