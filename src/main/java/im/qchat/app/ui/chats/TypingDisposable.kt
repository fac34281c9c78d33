package im.qchat.app.ui.chats

import androidx.compose.runtime.DisposableEffectResult
import im.qchat.app.data.Core
import im.qchat.core.ConversationId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** On dispose, clears the typing flag and, if it was set, sends typing stopped. */
class TypingDisposable(
    private val typingSent: BooleanArray,
    private val core: Core,
    private val target: ConversationId,
) : DisposableEffectResult {
    /**
     * The flag lives in an array slot so this object and its owner share it.
     */
    override fun dispose() {
        if (typingSent[0]) {
            // The flag is reset before the launch, so a second dispose sends nothing.
            typingSent[0] = false
            // dispose is not a suspend function, so the send runs in a new scope that nothing here
            // cancels.
            CoroutineScope(Dispatchers.Default).launch { core.sendTypingStopped(target) }
        }
    }
}
