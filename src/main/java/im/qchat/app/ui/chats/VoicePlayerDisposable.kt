/*
 * Disposal result that releases the voice player when the effect is disposed.
 */
package im.qchat.app.ui.chats

import androidx.compose.runtime.DisposableEffectResult

class VoicePlayerDisposable(
    private val player: VoicePlayer,
) : DisposableEffectResult {
    override fun dispose() = player.release()
}
