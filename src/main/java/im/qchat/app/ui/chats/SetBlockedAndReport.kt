/*
 * Blocks or unblocks a peer through the core client, setting busy and clearing old errors first;
 * success closes then calls onDone, failure stores a readable message.
 */
package im.qchat.app.ui.chats

import androidx.compose.runtime.MutableState

import im.qchat.app.data.Core

private suspend fun setBlockedAndReport(
    core: Core,
    peer: ByteArray,
    block: Boolean,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    onDone: () -> Unit,
    onClose: () -> Unit,
) {
    busy.value = true
    error.value = null
    runCatching { core.client.setBlocked(peer, block) }
        .onSuccess {
            onClose()
            onDone()
        }
        .onFailure { error.value = it.describeError() }
    busy.value = false
}
