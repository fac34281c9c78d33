/*
 * A do-nothing GroupCallControls, in which every control call, including leave, is accepted and
 * ignored.
 */
package im.qchat.app.call

object NoGroupCallControls : GroupCallControls {
    override fun toggleMute() {}
    override fun setCamera(on: Boolean) {}
    override fun flipCamera() {}
    override fun selectRoute(route: AudioRoute) {}
    override fun toggleSpeaker() {}
    override fun pin(tileId: String?) {}
    override fun leave() {}
}
