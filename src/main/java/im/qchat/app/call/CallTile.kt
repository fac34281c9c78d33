package im.qchat.app.call

import kotlin.UInt

// One participant's slot in the call grid.
public data class CallTile(
    // Stable key for the tile.
    val id: String,
    val name: String,
    val photo: String? = null,
    val leaf: UInt? = null,
    val account: String? = null,
    // Camera on.
    val video: Boolean = false,
    // Mic open.
    val audio: Boolean = false,
    val local: Boolean = false,
    val blocked: Boolean = false,
    val myOtherDevice: Boolean = false,
    // Currently talking.
    val speaking: Boolean = false,
    // Time in ms this party last spoke.
    val lastSpokeMs: Long = 0L,
    // Position in join order.
    val joinOrder: Int = 0,
) {
    // A remote participant with no account attached yet; the local tile never connects.
    val connecting: Boolean get() = !local && account == null
}
