/*
 * Detaches a renderer from a video track when the owning Compose effect is disposed.
 */
package im.qchat.app.ui.calls.group

import androidx.compose.runtime.DisposableEffectResult

import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.track.VideoTrack

class RemoveRendererEffect(
    private val track: VideoTrack,
    private val renderer: TextureViewRenderer,
) : DisposableEffectResult {
    override fun dispose() {
        // Any failure is caught, so disposal itself does not throw.
        runCatching { track.removeRenderer(renderer) }
    }
}
