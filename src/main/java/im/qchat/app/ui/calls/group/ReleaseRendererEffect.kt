/*
 * Releases a LiveKit TextureViewRenderer once the Compose effect that returns this result is
 * disposed.
 */
package im.qchat.app.ui.calls.group

import androidx.compose.runtime.DisposableEffectResult

import io.livekit.android.renderer.TextureViewRenderer

class ReleaseRendererEffect(
    private val renderer: TextureViewRenderer,
) : DisposableEffectResult {
    override fun dispose() {
        renderer.release()
    }
}
