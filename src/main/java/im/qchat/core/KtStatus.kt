package im.qchat.core

/** KT status of this client, with the problems it holds. */
data class KtStatus(
    var configured: Boolean,
    var serverEnabled: Boolean,
    var enforce: Boolean,
    var epoch: ULong,
    var headPublished: ULong,
    var stale: Boolean,
    var lastSelfCheck: ULong,
    var monitorsAccount: Boolean,
    var problems: List<KtProblem>,
) {
    /**
     * Empty companion; lets extension functions be called as KtStatus.name without an instance.
     */
    companion object
}
