package im.qchat.app.call

/**
 * Phase, ids and video are read from the wrapped core, so they always match it.
 */
data class GroupCallUi(
    val call: GroupCallCore,
    val groupName: String = "",
    val groupPhoto: String? = null,
    // The peer that placed an incoming ring, if any.
    val callerName: String? = null,
    val connectedAt: Long? = null,
    val tiles: List<CallTile> = emptyList(),
    // The participant audibly talking right now, or null when nobody is.
    val activeSpeaker: String? = null,
    val pinned: String? = null,
    // The room's participant ceiling.
    val cap: Int = 0,
    val micMuted: Boolean = false,
    val cameraOn: Boolean = false,
    val frontCamera: Boolean = true,
    // Only the routes this platform can actually provide.
    val routes: List<AudioRoute> = emptyList(),
    // The currently active audio route.
    val route: AudioRoute? = null,
    // Another of my devices has the call.
    val onOtherDevice: Boolean = false,
    val poorConnection: Boolean = false,
    val notice: String? = null,
) {
    val phase: GroupPhase get() = call.phase

    val groupId: String get() = call.groupId
    val callId: String? get() = call.callId
    val video: Boolean get() = call.video
    val remotes: List<CallTile> get() = tiles.filter { !it.local }

    // Number of tiles, self included, never less than one.
    val people: Int get() = tiles.size.coerceAtLeast(1)

    /**
     * Every phase before Ended is live, including Starting and Ringing.
     */
    val live: Boolean get() = phase != GroupPhase.Ended
    /**
     * Reconnecting still counts as connected; only InCall and Reconnecting do.
     */
    val connected: Boolean get() = phase == GroupPhase.InCall || phase == GroupPhase.Reconnecting

    /**
     * My camera counts, but my own tile's video flag does not.
     */
    val anyVideo: Boolean get() = cameraOn || tiles.any { it.video && !it.local }
}
