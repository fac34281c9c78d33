package im.qchat.app.data.groups

/** Thrown when a group would grow past its member cap. */
class GroupFullError(val cap: Int) : Exception("This group is full ($cap members).")
