/*
 * Holds one snapshot of a group call's media: connection and reconnect flags, local mic and camera
 * settings, participants and audio routes, keyed by a ByteArray call id that equality compares
 * byte by byte.
 */
package im.qchat.app.call

data class GroupMediaState(
    val callId: ByteArray,
    val connected: Boolean = false,
    val micMuted: Boolean = false,
    val cameraOn: Boolean = false,
    val frontCamera: Boolean = true,
    val participants: List<GroupParticipant> = emptyList(),
    val routes: List<AudioRoute> = emptyList(),
    val route: AudioRoute? = null,
    val reconnecting: Boolean = false,
    val poorConnection: Boolean = false,
) {
    // The call id is compared by content; the hash covers only the call id.
    override fun equals(other: Any?): Boolean =
        other is GroupMediaState &&
            callId.contentEquals(other.callId) &&
            connected == other.connected &&
            micMuted == other.micMuted &&
            cameraOn == other.cameraOn &&
            frontCamera == other.frontCamera &&
            participants == other.participants &&
            routes == other.routes &&
            route == other.route &&
            reconnecting == other.reconnecting &&
            poorConnection == other.poorConnection

    /**
     * This stays consistent with equals, because equal states carry equal call id bytes; two
     * snapshots of the same call that differ in other fields still share one hash.
     */
    override fun hashCode(): Int = callId.contentHashCode()
}
