package im.qchat.core

/** One device signed in to the account. */
data class Device(
    var deviceNo: UShort,
    var platform: String,
    var name: String,
    var holdsAik: Boolean,
    var thisDevice: Boolean,
    var lastActiveAt: ULong?,
    var canRemove: Boolean,
) {
    companion object
}
