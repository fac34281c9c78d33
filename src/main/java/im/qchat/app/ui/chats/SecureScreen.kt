package im.qchat.app.ui.chats

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/** Reference count of holders asking for a secure screen; never drops below zero. */
internal object SecureScreen {
    private val _holds = MutableStateFlow(0)
    val holds: StateFlow<Int> = _holds

    fun acquire() { _holds.update { it + 1 } }
    /**
     * Extra releases stop at zero, so a later acquire still counts up from one.
     */
    fun release() { _holds.update { (it - 1).coerceAtLeast(0) } }
}

/** Holds the secure screen while the calling screen is shown. */
@Composable
internal fun SecureScreen() {
    DisposableEffect(Unit) {
        SecureScreen.acquire()
        onDispose { SecureScreen.release() }
    }
}
