package im.qchat.app.data.groups

/** Thrown when only admins may do something and the caller isn't one. */
class NotAllowedError : Exception("Only admins can do this in this group.")
