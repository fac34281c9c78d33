/*
 * Disposal result that first removes the end listener and then releases the player, which must not
 * be used again afterwards.
 */
package im.qchat.app.ui.chats

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class PlayerDisposable(
    private val player: ExoPlayer,
    private val listener: VideoEndListener,
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
        player.release()
    }
}
