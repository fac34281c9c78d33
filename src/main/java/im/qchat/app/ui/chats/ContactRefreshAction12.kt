/*
 * Bundles the core, a peer key and its contact state so that refreshContact can be invoked as an
 * action.
 */
package im.qchat.app.ui.chats

import im.qchat.app.data.Core
import im.qchat.core.Conversation

private class ContactRefreshAction12(
    private val core: Core,
    private val peer: ByteArray,
    private val contact: androidx.compose.runtime.MutableState<Conversation?>,
) {
    suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) = refreshContact(core, peer, contact)
}
