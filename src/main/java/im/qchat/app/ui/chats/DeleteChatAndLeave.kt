/*
 * Deletes the chat with peer, then forgets its stored appearance and leaves the screen.
 */
package im.qchat.app.ui.chats

import android.content.Context

import androidx.compose.runtime.MutableState

import im.qchat.app.data.Core
import im.qchat.app.ui.hex
import im.qchat.app.ui.settings.AppPrefs

internal suspend fun deleteChatAndLeave(
    core: Core, peer: ByteArray, context: Context, onBack: () -> Unit,
    error: MutableState<String?>,
) {
    // Appearance cleanup, keyed by the peer's hex, and onBack run only on success; a failure just
    // sets error.
    runCatching { core.client.deleteChat(peer) }
        .onSuccess { AppPrefs.of(context).appearance.forgetChat(context, peer.hex()); onBack() }
        .onFailure { error.value = it.describeError() }
}
