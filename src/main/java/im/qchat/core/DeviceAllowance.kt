package im.qchat.core

/** How many devices the account has and may have. */
data class DeviceAllowance(
    var used: Int,
    var max: Int,
    var canLink: Boolean,
) {
    companion object
}
