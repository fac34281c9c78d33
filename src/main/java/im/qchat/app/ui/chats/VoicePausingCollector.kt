/*
 * Pauses the voice player whenever a non-null call state in any phase other than Ended is
 * collected.
 */
package im.qchat.app.ui.chats

import im.qchat.app.call.CallPhase
import im.qchat.app.call.CallUi

import kotlinx.coroutines.flow.FlowCollector

internal class VoicePausingCollector(
    private val player: VoicePlayer,
) : FlowCollector<CallUi?> {
    override suspend fun emit(value: CallUi?) {
        if (value != null && value.phase != CallPhase.Ended) player.pause()
    }
}
