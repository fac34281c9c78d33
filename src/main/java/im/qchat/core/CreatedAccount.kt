package im.qchat.core

/**
 * The fields produced by a successful account creation.
 */
data class CreatedAccount (
    var accountId: ByteArray,
    var deviceNo: UShort,
    var licenseTier: String,
    /** Recovery seed phrase, one word per entry. */
    var recoveryWords: List<String>
) {
    /**
     * Every field is a var, so holders can replace recoveryWords after creation.
     */
    companion object
}
