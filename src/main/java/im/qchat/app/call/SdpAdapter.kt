/*
 * No-op SdpObserver base, so subclasses override only the callbacks they need, and failures are
 * ignored unless overridden.
 */
package im.qchat.app.call

import livekit.org.webrtc.SdpObserver
import livekit.org.webrtc.SessionDescription

internal open class SdpAdapter : SdpObserver {
    override fun onCreateSuccess(description: SessionDescription?) {}
    override fun onSetSuccess() {}
    override fun onCreateFailure(error: String?) {}
    override fun onSetFailure(error: String?) {}
}
