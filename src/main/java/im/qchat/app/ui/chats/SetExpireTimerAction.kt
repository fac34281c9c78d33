package im.qchat.app.ui.chats

import androidx.compose.runtime.MutableState
import im.qchat.app.data.Core

// Set the disappearing-message timer; revert to the previous value on error
internal suspend fun setExpireTimer(core: Core, peer: ByteArray, secs: UInt, timer: MutableState<UInt?>, before: UInt?, timerError: MutableState<String?>) {
    // On success the state shows the value the client returns, not the requested secs.
    runCatching { core.client.setExpireTimer(peer, secs) }.onSuccess { timer.value = it }.onFailure {
        // before may be null, so a failure can restore an unset timer.
        timer.value = before; timerError.value = it.describeError()
    }
}
