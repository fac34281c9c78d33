package im.qchat.app.data.devices

/** How many devices the plan allows. */
data class DeviceAllowance(
    val used: Int,
    val max: Int,
    val canLink: Boolean,
    val tier: String? = null,
) {
    /**
     * Follows canLink alone; used and max are not compared here.
     */
    val full: Boolean get() = !canLink
}
