/*
 * Publishes a remote media track to _remoteVideo, ignoring tracks from stale sessions.
 */
package im.qchat.app.call

import livekit.org.webrtc.MediaStreamTrack
import livekit.org.webrtc.VideoTrack

internal fun trackTask(manager: CallManager, observer: CallManager.Observer, track: MediaStreamTrack) {
    if (manager.session === observer.s) manager._remoteVideo.value = track as? VideoTrack
}
