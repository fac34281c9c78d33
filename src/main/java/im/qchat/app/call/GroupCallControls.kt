/*
 * Declares commands that act on a call; pin accepts a nullable tile id.
 */
package im.qchat.app.call

/** Active-call controls. */
interface GroupCallControls {
    fun toggleMute()
    fun setCamera(on: Boolean)
    fun flipCamera()
    fun selectRoute(route: AudioRoute)
    fun toggleSpeaker()
    fun pin(tileId: String?)
    fun leave()
}
