/*
 * Describes one call member by identity, with an optional leaf and audio and video flags.
 */
package im.qchat.app.call

data class GroupParticipant(
    val identity: String,
    val leaf: UInt?,
    val audio: Boolean,
    val video: Boolean,
)
