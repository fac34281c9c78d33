package im.qchat.app.ui.chats

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import im.qchat.app.call.CallPhase
import im.qchat.app.ui.core
import im.qchat.core.Message
import kotlinx.coroutines.delay

/** The voice player provided to the UI, or null when none is provided. */
val LocalVoicePlayer = staticCompositionLocalOf<VoicePlayer?> { null }

/** One player for a whole thread; ticks playback progress while something plays. */
@Composable
fun rememberVoicePlayer(
    messages: List<Message>,
    autoNext: Boolean = true,
): VoicePlayer {
    val context = LocalContext.current
    val core = core()
    val scope = rememberCoroutineScope()
    // Built once, with no keys, so later changes to the context or client are not picked up.
    val player = remember { VoicePlayer(context, core.client, scope) }
    // Keep the player's snapshot in sync with the live list + setting.
    SideEffect {
        player.setMessages(messages)
        player.setAutoNext(autoNext)
    }
    DisposableEffect(player) { onDispose { player.release() } }
    // Stop voice playback while a call is active.
    LaunchedEffect(player) {
        // Calls stop on every state emission until the call ends.
        core.calls.state.collect { call ->
            if (call != null && call.phase != CallPhase.Ended) player.stop()
        }
    }
    // Drive the progress/position clock off the playing flag.
    val playing = player.playing
    // Keyed on the flag read above, so the loop starts again each time it changes; it re-reads the
    // flag so it ends once playback stops.
    LaunchedEffect(playing) {
        while (player.playing) {
            player.tick()
            // A 50 ms pause gives about 20 ticks per second.
            delay(50)
        }
        player.tick() // settle the final position on pause/end
    }
    return player
}
