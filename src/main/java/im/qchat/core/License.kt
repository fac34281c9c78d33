package im.qchat.core

/** A licence with its current state. */
data class License(
    var tier: String,
    var status: String,
    var validUntil: String?,
    var maxDevices: Int,
    var maxFileMb: Int,
    var graceEnds: String?,
    var state: LicenceState,
    var daysLeft: Long?,
) {
    /**
     * Empty companion, giving License a type-level target for extension functions.
     */
    companion object
}
