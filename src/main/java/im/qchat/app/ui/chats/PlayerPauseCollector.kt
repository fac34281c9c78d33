/*
 * Flow collector that pauses the video player when a non-null call state arrives in any phase but
 * Ended; otherwise playback is left alone.
 */
package im.qchat.app.ui.chats

import androidx.media3.exoplayer.ExoPlayer

import im.qchat.app.call.CallPhase
import im.qchat.app.call.CallUi

import kotlinx.coroutines.flow.FlowCollector

internal class PlayerPauseCollector(
    private val player: ExoPlayer,
) : FlowCollector<CallUi?> {
    override suspend fun emit(value: CallUi?) {
        if (value != null && value.phase != CallPhase.Ended) player.pause()
    }
}
